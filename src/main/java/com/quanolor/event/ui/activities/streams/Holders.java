/*
 * View holders for rows of a stream list, one class per kind of row. BaseHolder keeps the views
 * that all rows share and gives access to the text and the recent comments; each subclass adds
 * location and status text, and GeneralHolder and PhotoBlockHolder also add two image rows and
 * more-photos views. The four interfaces let code fill a row by what it supports, without knowing
 * the concrete class. At construction each holder draws consecutive serial numbers from one static
 * counter shared by all holder classes, and the comments serials are exposed through
 * CommentsHolder.
 */
package com.quanolor.event.ui.activities.streams;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolor.event.utils.view.RemoteImageView;

public class Holders {
  // shared counter handing out unique serials to every holder
  private static int serialCounter = 0;

  /**
   * Gives access to the post text view and the view that contains it.
   */
  public static interface TextHolder {
    TextView getText();
    View getTextContainer();
  }

  /**
   * Gives access to the location text and an array of status text views.
   */
  public static interface StatusHolder {
    TextView getLocation();
    TextView[] getStatusContainer();
  }

  /**
   * Gives access to the recent comments view and the two serials assigned for comments.
   */
  public static interface CommentsHolder {
    PostCommentsView getRecentComments();

    int getCommentsSerial1();
    int getCommentsSerial2();
  }

  /**
   * Gives access to two rows of image containers and the more-photos count and label.
   */
  public static interface ItemsHolder {
    LinearLayout getImagesFirstRowContainer();
    LinearLayout getImagesSecondRowContainer();
    TextView getMorePhotosCount();
    TextView getMorePhotosLabel();
  }

  public static class BaseHolder implements CommentsHolder, TextHolder {
    public final TextView name;
    public final RemoteImageView avatar;

    public final ImageView avatarFriend, avatarUpdates;

    public final TextView date;
    public final TextView likes, comments;

    public final ImageView actionIcon;

    /**
     * Field initializers run in declaration order, so each holder gets five consecutive values in
     * this order: serial, serial2, serialAvatar, serialComments1 and serialComments2.
     */
    public final int serial = serialCounter++;
    public final int serial2 = serialCounter++;

    protected final int serialAvatar = serialCounter++;

    protected final int serialComments1 = serialCounter++;
    protected final int serialComments2 = serialCounter++;

    /**
     * This is null for PhotoBlockHolder, which passes null, so code reading it must check for
     * null.
     */
    final ImageView emotion;

    /**
     * Neither id is set by the constructor, so both stay 0 until assigned.
     */
    long id;
    long remoteId;

    /**
     * These two are private and can be read only through the TextHolder getters.
     */
    private final TextView textView;
    private final View textContainer;

    private final PostCommentsView recentComments;
    public final View privateMarker;

    public final View divider;

    /**
     * The parameter order differs from the field order, and textContainer comes before textView at
     * the end, so subclass calls must keep that order.
     */
    public BaseHolder(TextView name, RemoteImageView avatar, ImageView avatarFriend, ImageView avatarUpdates,
                      ImageView actionIcon, TextView date, ImageView emotion,
                      TextView likes, TextView comments, View divider,
                      PostCommentsView recentComments, View privateMarker,
                      View textContainer, TextView textView) {
      this.name = name;
      this.avatar = avatar;
      this.avatarFriend = avatarFriend;
      this.avatarUpdates = avatarUpdates;
      this.date = date;
      this.emotion = emotion;

      this.likes = likes;
      this.comments = comments;

      this.actionIcon = actionIcon;

      this.divider = divider;

      this.recentComments = recentComments;

      this.privateMarker = privateMarker;

      this.textView = textView;
      this.textContainer = textContainer;
    }

    @Override
    public PostCommentsView getRecentComments() {
      return recentComments;
    }

    @Override
    public int getCommentsSerial1() {
      return this.serialComments1;
    }

    @Override
    public int getCommentsSerial2() {
      return serialComments2;
    }

    @Override
   public TextView getText() {
      return textView;
    }

    @Override
    public View getTextContainer() {
      return textContainer;
    }
  }

  /**
   * Row holder with status, image rows and an action object, plus zero-post, story and plan flags
   * that stay false until their setters are called.
   */
  public static class GeneralHolder extends BaseHolder implements StatusHolder, ItemsHolder {
    private final TextView location;
    private final TextView[] statusContainer;
    private final LinearLayout imagesFirstRowContainer;
    private final LinearLayout imagesSecondRowContainer;
    private final TextView morePhotosCount;
    private final TextView morePhotosLabel;
    private boolean zeroPost;

    public final TextView actionObject;

    private boolean isStoryPost, isPlanPost;

    /**
     * The text argument becomes BaseHolder's textView, passed last to super.
     */
    public GeneralHolder(TextView name, RemoteImageView avatar, ImageView avatarFriend, ImageView avatarUpdates,
                         ImageView actionIcon, TextView location, TextView date, TextView text, ImageView emotion, TextView likes,
                         TextView comments, PostCommentsView recentComments,
                         TextView[] statusContainer, View textContainer, View divider,
                         LinearLayout imagesFirstRowContainer,
                         LinearLayout imagesSecondRowContainer,
                         TextView morePhotosCount, TextView morePhotosLabel,
                         View privateMarker, TextView actionObject) {

      // The arguments are reordered to match BaseHolder's signature; location, status and image
      // views stay in this class.
      super(name, avatar, avatarFriend, avatarUpdates, actionIcon, date, emotion, likes, comments, divider,
              recentComments, privateMarker, textContainer, text);

      this.location = location;
      this.statusContainer = statusContainer;

      this.imagesFirstRowContainer = imagesFirstRowContainer;
      this.imagesSecondRowContainer = imagesSecondRowContainer;
      this.morePhotosCount = morePhotosCount;
      this.morePhotosLabel = morePhotosLabel;

      this.actionObject = actionObject;
    }

    @Override
    public TextView getLocation() {
      return location;
    }

    @Override
    public TextView[] getStatusContainer() {
      return statusContainer;
    }

    @Override
    public LinearLayout getImagesFirstRowContainer() {
      return imagesFirstRowContainer;
    }

    @Override
    public LinearLayout getImagesSecondRowContainer() {
      return imagesSecondRowContainer;
    }

    @Override
    public TextView getMorePhotosCount() {
      return morePhotosCount;
    }

    @Override
    public TextView getMorePhotosLabel() {
      return morePhotosLabel;
    }

    public void setZeroPost(boolean zeroPost) {
      this.zeroPost = zeroPost;
    }

    public boolean isZeroPost() {
      return zeroPost;
    }

    public boolean isStoryPost() {
      return isStoryPost;
    }

    public void setStoryPost(boolean storyPost) {
      isStoryPost = storyPost;
    }

    public void setPlanPost(boolean isPlan) {
      isPlanPost = isPlan;
    }

    public boolean isPlanPost() {
      return isPlanPost;
    }
  }

  /**
   * Row holder with status and image rows like GeneralHolder, but without the emotion view, the
   * action object or the post flags.
   */
  public static class PhotoBlockHolder extends BaseHolder implements StatusHolder, ItemsHolder {
    private final LinearLayout imagesFirstRowContainer;
    private final LinearLayout imagesSecondRowContainer;
    private final TextView morePhotosCount;
    private final TextView morePhotosLabel;
    private final TextView location;
    private final TextView[] statusContainer;

    public PhotoBlockHolder(TextView name, RemoteImageView avatar, ImageView avatarFriend, ImageView avatarUpdates, ImageView actionIcon,
                            TextView location, TextView date, TextView text, ImageView emotion,
                            TextView likes, TextView comments, PostCommentsView recentComments,
                            TextView[] statusContainer, View textContainer, View divider,
                            LinearLayout imagesFirstRowContainer,
                            LinearLayout imagesSecondRowContainer,
                            TextView morePhotosCount, TextView morePhotosLabel,
                            View privateMarker) {
      // emotion is passed as null, so BaseHolder.emotion is always null for this class.
      super(name, avatar, avatarFriend, avatarUpdates, actionIcon, date, null, likes, comments, divider, recentComments, privateMarker, textContainer, text);

      this.imagesFirstRowContainer = imagesFirstRowContainer;
      this.imagesSecondRowContainer = imagesSecondRowContainer;
      this.morePhotosCount = morePhotosCount;
      this.morePhotosLabel = morePhotosLabel;

      this.location = location;
      this.statusContainer = statusContainer;
    }

    @Override
    public LinearLayout getImagesFirstRowContainer() {
      return imagesFirstRowContainer;
    }

    @Override
    public LinearLayout getImagesSecondRowContainer() {
      return imagesSecondRowContainer;
    }

    @Override
    public TextView getMorePhotosCount() {
      return morePhotosCount;
    }

    @Override
    public TextView getMorePhotosLabel() {
      return morePhotosLabel;
    }

    @Override
    public TextView getLocation() {
      return location;
    }

    @Override
    public TextView[] getStatusContainer() {
      return statusContainer;
    }
  }

  /**
   * Row holder with location and status text but no image rows.
   */
  public static class QuoteHolder extends BaseHolder implements StatusHolder {
    private final TextView location;
    private final TextView[] statusContainer;

    public QuoteHolder(TextView name, RemoteImageView avatar, ImageView avatarFriend, ImageView avatarUpdates, ImageView actionIcon,
                       TextView location, TextView date, TextView text, ImageView emotion,
                       TextView likes, TextView comments,
                       TextView[] statusContainer, View textContainer, View divider,
                       PostCommentsView recentComments, View privateMarker) {

      super(name, avatar, avatarFriend, avatarUpdates, actionIcon, date, emotion, likes, comments, divider, recentComments, privateMarker, textContainer, text);

      this.location = location;
      this.statusContainer = statusContainer;
    }

    @Override
    public TextView getLocation() {
      return location;
    }

    @Override
    public TextView[] getStatusContainer() {
      return statusContainer;
    }
  }

  /**
   * Row holder with status text and one media image view.
   */
  public static class MediaHolder extends BaseHolder implements StatusHolder {
    /**
     * This runs after BaseHolder's initializers, so it takes the sixth serial of the holder.
     */
    final int serialMediaImage = serialCounter++;
    public final ImageView mediaImage;

    private final TextView location;
    private final TextView[] statusContainer;

    public MediaHolder(TextView name, RemoteImageView avatar, ImageView avatarFriend, ImageView avatarUpdates, ImageView actionIcon,
                       TextView location, TextView date, ImageView emotion, TextView likes,
                       TextView comments, TextView[] statusContainer, View divider,
                       ImageView mediaImage, PostCommentsView recentComments, View privateMarker,
                       View textContainer, TextView textView) {
      super(name, avatar, avatarFriend, avatarUpdates, actionIcon, date, emotion, likes, comments, divider,
              recentComments, privateMarker, textContainer, textView);
      this.mediaImage = mediaImage;

      this.location = location;
      this.statusContainer = statusContainer;
    }

    @Override
    public TextView getLocation() {
      return location;
    }

    @Override
    public TextView[] getStatusContainer() {
      return statusContainer;
    }
  }

  /**
   * Row holder with location and status text; like MediaHolder, it takes the text view and its
   * container as its last two arguments.
   */
  public static class CheckinHolder extends BaseHolder implements StatusHolder {
    private final TextView location;
    private final TextView[] statusContainer;

    public CheckinHolder(TextView name, RemoteImageView avatar, ImageView avatarFriend, ImageView avatarUpdates,
                         ImageView actionIcon, TextView location, TextView date,
                         ImageView emotion, TextView likes, TextView comments,
                         TextView[] statusContainer, View divider,
                         PostCommentsView recentComments, View privateMarker,
                         View textContainer, TextView textView) {

      super(name, avatar, avatarFriend, avatarUpdates, actionIcon, date, emotion, likes, comments, divider,
              recentComments, privateMarker, textContainer, textView);

      this.location = location;
      this.statusContainer = statusContainer;
    }

    @Override
    public TextView getLocation() {
      return location;
    }

    @Override
    public TextView[] getStatusContainer() {
      return statusContainer;
    }
  }
}
