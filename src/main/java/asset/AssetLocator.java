package asset;

import android.content.res.AssetManager;

import resource.ResourceLocator;

/** A resource in the app's assets, by its path under the assets directory. */
public class AssetLocator extends ResourceLocator {
    private final AssetManager assetManager;
    private final String path;

    public AssetLocator(AssetManager assetManager, String path) {
        this.assetManager = assetManager;
        this.path = path;
    }

    public AssetManager getAssetManager() {
        return assetManager;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        // Uses the same asset: prefix that BitmapLoadTask puts in names for assets.
        return "asset:" + path;
    }
}
