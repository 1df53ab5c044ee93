/*
 * Holds the fixed options of one image load, collected by the nested Builder and copied in by
 * build. Each Builder method only switches a flag on, so every option starts off and cannot be
 * switched off again. ImageLoaderHolder reads the memory-cache, disk-cache and reset flags and the
 * displayer through the getters.
 */
package unnamed;

/**
 * Options of one image load, made by its Builder. Memory and disk caching are honoured; the other
 * flags are kept for the callers that set them.
 */
public final class ImageLoader {
    private final boolean cacheInMemory;
    private final boolean cacheOnDisk;
    private final boolean considerExifParams;
    private final boolean resetViewBeforeLoading;
    private final boolean cropToBounds;
    private final boolean recycleAfterDisplay;
    private final boolean postProcess;
    private final ImageDisplayer displayer;

    private ImageLoader(Builder b) {
        cacheInMemory = b.cacheInMemory;
        cacheOnDisk = b.cacheOnDisk;
        considerExifParams = b.considerExifParams;
        resetViewBeforeLoading = b.resetViewBeforeLoading;
        cropToBounds = b.cropToBounds;
        recycleAfterDisplay = b.recycleAfterDisplay;
        postProcess = b.postProcess;
        // Without a displayer, each built instance gets its own DefaultDisplayer, so getDisplayer
        // never returns null.
        displayer = b.displayer == null ? new DefaultDisplayer() : b.displayer;
    }

    public ImageDisplayer getDisplayer() {
        return displayer;
    }

    public boolean isCacheInMemory() {
        return cacheInMemory;
    }

    public boolean isCacheOnDisk() {
        return cacheOnDisk;
    }

    public boolean isResetViewBeforeLoading() {
        return resetViewBeforeLoading;
    }

    /**
     * Its fields are copied at build time, so changing the builder afterwards leaves options that
     * were already built unchanged.
     */
    public static final class Builder {
        private boolean cacheInMemory;
        private boolean cacheOnDisk;
        private boolean considerExifParams;
        private boolean resetViewBeforeLoading;
        private boolean cropToBounds;
        private boolean recycleAfterDisplay;
        private boolean postProcess;
        private ImageDisplayer displayer;

        public Builder() {
        }

        public Builder cacheInMemory() {
            cacheInMemory = true;
            return this;
        }

        public Builder cacheOnDisk() {
            cacheOnDisk = true;
            return this;
        }

        public Builder considerExifParams() {
            considerExifParams = true;
            return this;
        }

        public Builder resetViewBeforeLoading() {
            resetViewBeforeLoading = true;
            return this;
        }

        public Builder setCropToBounds() {
            cropToBounds = true;
            return this;
        }

        public Builder setRecycleAfterDisplay() {
            recycleAfterDisplay = true;
            return this;
        }

        public Builder setPostProcessor() {
            postProcess = true;
            return this;
        }

        /**
         * Passing null falls back to the default displayer at build time.
         */
        public Builder setDisplayer(ImageDisplayer displayer) {
            this.displayer = displayer;
            return this;
        }

        /**
         * Can be called more than once, and each call yields an independent ImageLoader with the
         * current flags.
         */
        public ImageLoader build() {
            return new ImageLoader(this);
        }
    }
}
