// 替身：MediaPipe Tasks Vision 的占位（本机仓库没有），只含 PoseEngine 用到的成员；见 README。
package com.google.mediapipe.framework.image;

public class MPImage {
}
