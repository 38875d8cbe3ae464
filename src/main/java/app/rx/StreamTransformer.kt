package app.rx

import flipboard.model.FeedItem
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * Flattens a feed stream for flatMap: a group item becomes the items it holds, any other item
 * stays itself.
 */
class StreamTransformer : Function<FeedItem, ObservableSource<FeedItem>> {
    override fun apply(item: FeedItem): ObservableSource<FeedItem> {
        val children = item.items
        return if (children.isNullOrEmpty()) Observable.just(item) else Observable.fromIterable(children)
    }
}
