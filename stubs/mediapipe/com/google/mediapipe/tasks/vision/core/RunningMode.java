// MediaPipe 替身（stand-in），见 README。
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode { IMAGE }
