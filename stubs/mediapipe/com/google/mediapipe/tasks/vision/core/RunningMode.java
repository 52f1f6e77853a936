// 替身：MediaPipe Tasks Vision 的占位（本机仓库没有），只含 PoseEngine 用到的成员；见 README。
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode { IMAGE, VIDEO, LIVE_STREAM }
