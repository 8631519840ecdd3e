/* Stand-in for the libstlport_shared.so that the media SDK loads before its own libraries: the
 * C++ runtime is linked into each stand-in library, so this one is empty. */
int stlport_shared_placeholder;
