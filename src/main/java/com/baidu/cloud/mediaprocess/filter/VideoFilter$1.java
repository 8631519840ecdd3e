/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.baidu.cloud.mediaprocess.filter;

class VideoFilter$1 {

}
