/*
 * A single callback telling the request's container that a movie finished playing.
 */
package jp.valdelix.sdk.common;

/**
 * 動画再生終了の通知
 */
public interface ValdelixWebViewListener4 {

    void onMovieFinished(ValdelixListenerContainer container);
}
