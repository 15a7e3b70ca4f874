package assetloader

import assetmatch.HandlerMatcher

/** The asset routes, tried in order: the first matcher whose handler is non-null answers. */
class ContentInterceptor(val rules: List<HandlerMatcher>)
