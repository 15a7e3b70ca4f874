package assetpath

import androidx.webkit.WebViewAssetLoader

/** One path handler registered for the asset loader. */
class HandlerEntry(val handler: WebViewAssetLoader.PathHandler)
