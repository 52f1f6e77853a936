// MediaPipe 替身（stand-in），见 README。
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
            // Unlike MediaPipe, this builds even with no model set.
            return new BaseOptions();
        }
    }
}
