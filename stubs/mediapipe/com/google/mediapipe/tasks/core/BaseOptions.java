// 替身：MediaPipe Tasks Vision 的占位（本机仓库没有），只含 PoseEngine 用到的成员；见 README。
package com.google.mediapipe.tasks.core;

public final class BaseOptions {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setModelAssetPath(String path) {
            return this;   // 替身不读模型
        }

        public BaseOptions build() {
            return new BaseOptions();
        }
    }
}
