/*
 * Abstract base that makes subclasses implement destroy, resume and pause hooks.
 */
package com.ralvero.liveRoom;

public abstract class BaseModel {

	protected abstract void onDestroy();

	protected abstract void onResume();

	protected abstract void onPause();

}
