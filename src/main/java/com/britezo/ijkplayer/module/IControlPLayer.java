/*
 * Declares callbacks for a video player's UI: showing or hiding the action bar, decorating
 * thumbnail, logo and title views, picking an index, orientation changes, button clicks and
 * playback or buffering events; it carries no state or call order of its own.
 */
package com.britezo.ijkplayer.module;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.droidsonroids.gif.GifImageView;

/**
 * 视频播放控制器。并由使用方对如下几种事件进行内部处理
 * 将视频播放器和UI相分离
 */

public interface IControlPLayer {
    void showActionBar();

    void hideActionBar();

    /**
     * The view is a GifImageView, so an implementation can show an animated GIF as the thumbnail.
     */
    void onShowThumbnail(GifImageView view);

    void onShowLogo(RelativeLayout logoLayout, ImageView tmpHead);

    void setTextStyle(TextView titleView);

    void onSelectQingxidu(int index);

    void landscapeLeft();

    void landscapeRight();

    void onPrepared();

    void onSingleTapUp();

    void clickPlayBtn();

    void clickPauseBtn();

    void clickFullBtn(boolean fullScreeen);

    void clickBackBtn(boolean backToNormal);

    void playerCompletion();

    void playerErrorEnd();

    /**
     * Buffering is reported as a start and end pair.
     */
    void bufferingStart();

    void bufferingEnd();
}
