// MediaPipe 替身（stand-in），见 README。
package com.google.mediapipe.framework.image;

public class MPImage {
}
