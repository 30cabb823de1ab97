/*
 * Serializable set of camera and video settings, read and written through plain getters and
 * setters that do not validate their input. The defaults are camera id 0, flash mode "off", width
 * and height 0, bitrate 800000 and beauty level 1. Mirroring, gesture zoom and both focus options
 * start enabled. MediaLogListener reads the filter model from here for each heartbeat report.
 */
package com.letv.recorder.bean;

import java.io.Serializable;

public class CameraParams
  implements Serializable
{
  /**
   * The FILTER_VIDEO constants are the values meant for filterModel.
   */
  public static final int FILTER_VIDEO_CALM = 3;
  public static final int FILTER_VIDEO_DEFAULT = 1;
  public static final int FILTER_VIDEO_NONE = 0;
  public static final int FILTER_VIDEO_ROMANCE = 4;
  public static final int FILTER_VIDEO_WARM = 2;
  /**
   * A fixed serial version keeps serialized instances readable as long as the field set stays
   * compatible.
   */
  private static final long serialVersionUID = 1L;
  private int beautyFilterLevel = 1;
  private int cameraId = 0;
  private String flashMode = "off";
  private int height = 0;
  private boolean isFrontCameraMirror = true;
  private boolean isOpenGestureZoom = true;
  private int videoBitrate = 800000;
  private int width = 0;
  /**
   * Left at the int default of 0, which equals FILTER_VIDEO_NONE.
   */
  private int filterModel;
  private boolean focusOnAnimation = true;
  private boolean focusOnTouch = true;
  
  public int getBeautyFilterLevel()
  {
    return this.beautyFilterLevel;
  }
  
  public int getCameraId()
  {
    return this.cameraId;
  }
  
  public int getFilterModel()
  {
    return this.filterModel;
  }
  
  public String getFlashMode()
  {
    return this.flashMode;
  }
  
  public int getHeight()
  {
    return this.height;
  }
  
  public int getVideoBitrate()
  {
    return this.videoBitrate;
  }
  
  public int getWidth()
  {
    return this.width;
  }
  
  public boolean isFocusOnAnimation()
  {
    return this.focusOnAnimation;
  }
  
  public boolean isFocusOnTouch()
  {
    return this.focusOnTouch;
  }
  
  public boolean isFrontCameraMirror()
  {
    return this.isFrontCameraMirror;
  }
  
  public boolean isOpenGestureZoom()
  {
    return this.isOpenGestureZoom;
  }
  
  public void setBeautyFilterLevel(int beautyFilterLevel)
  {
    this.beautyFilterLevel = beautyFilterLevel;
  }
  
  public void setCameraId(int cameraId)
  {
    this.cameraId = cameraId;
  }
  
  public void setFilterModel(int filterModel)
  {
    this.filterModel = filterModel;
  }
  
  public void setFlashMode(String flashMode)
  {
    this.flashMode = flashMode;
  }
  
  public void setFocusOnAnimation(boolean focusOnAnimation)
  {
    this.focusOnAnimation = focusOnAnimation;
  }
  
  public void setFocusOnTouch(Boolean focusOnTouch)
  {
    this.focusOnTouch = focusOnTouch;
  }
  
  public void setFrontCameraMirror(boolean isFrontCameraMirror)
  {
    this.isFrontCameraMirror = isFrontCameraMirror;
  }
  
  public void setHeight(int height)
  {
    this.height = height;
  }
  
  public void setOpenGestureZoom(boolean isOpenGestureZoom)
  {
    this.isOpenGestureZoom = isOpenGestureZoom;
  }
  
  public void setVideoBitrate(int videoBitrate)
  {
    this.videoBitrate = videoBitrate;
  }
  
  public void setWidth(int width)
  {
    this.width = width;
  }
}
