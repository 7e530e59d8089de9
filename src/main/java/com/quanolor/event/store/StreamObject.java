/*
 * Holds a stream entry (a user id, two image sets and two comments) as immutable nested value
 * objects that can travel in two ways. toByteArray and fromByteArray use Java serialization to
 * turn the whole object graph into bytes and back. The Parcelable side writes each field and
 * nested object in a fixed order, and each CREATOR reads them back in that same order. All nested
 * readParcelable calls share one class loader so that the nested types can be resolved.
 */
package com.quanolor.event.store;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class StreamObject implements Parcelable, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * readParcelable needs a loader that can see Image, ImagesObject and CommentObject; this
	 * class's own loader is used for all nested reads.
	 */
	private static final ClassLoader classLoader = StreamObject.class.getClassLoader();
	
	public final long userId;
	public final ImagesObject images;
	public final ImagesObject photos;
	public final CommentObject comment1;
	public final CommentObject comment2;

	
	public StreamObject(long userId, ImagesObject images, ImagesObject photos, CommentObject comment1,
			CommentObject comment2) {
		this.userId = userId;
		this.images = images;
		this.photos = photos;
		this.comment1 = comment1;
		this.comment2 = comment2;
	}
	
	/**
	 * Serializes this object and every nested object, each of which is Serializable, and wraps an
	 * IOException as an unchecked exception.
	 */
	public byte[] toByteArray(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			ObjectOutputStream out = new ObjectOutputStream(baos);
			out.writeObject(this);
		} catch(IOException e){
			throw new RuntimeException(e);
		}
		return baos.toByteArray();	
	}
	
	/**
	 * Any failure, including corrupt bytes or bytes holding some other class (a
	 * ClassCastException), is rethrown as a RuntimeException.
	 */
	public static StreamObject fromByteArray(byte[] arr) {
		try{
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(arr));
			return (StreamObject) in.readObject();
		} catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here is the contract with createFromParcel; adding or reordering a field
		// means changing both.
		dest.writeLong(userId);
		dest.writeParcelable(images, flags);
		dest.writeParcelable(photos, flags);
		dest.writeParcelable(comment1, flags);
		dest.writeParcelable(comment2, flags);
	}
	
	public static final Creator<StreamObject> CREATOR = new Creator<StreamObject>() {
		@Override
		public StreamObject[] newArray(int size) {
			return new StreamObject[size];
		}
		
		@Override
		public StreamObject createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the reads happen in the same order as
			// writeToParcel: userId, images, photos, comment1, comment2.
			return new StreamObject(source.readLong(), source.<ImagesObject>readParcelable(classLoader), source.<ImagesObject>readParcelable(classLoader),
					source.<CommentObject>readParcelable(classLoader), source.<CommentObject>readParcelable(classLoader));
		}
	};
	
	public static final class Image implements Parcelable, Serializable{
		
		private static final long serialVersionUID = 1L;
		
		public final long id;
		public final String url;
		
		public Image(long id, String url) {
			this.id = id;
			this.url = url;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(id);
			dest.writeString(url);
		}
		
		public static final Creator<Image> CREATOR = new Creator<Image>() {
			
			@Override
			public Image[] newArray(int size) {
				return new Image[size];
			}
			
			@Override
			public Image createFromParcel(Parcel source) {
				return new Image(source.readLong(), source.readString());
			}
		};
	}
	
	public static class CommentObject implements Parcelable, Serializable {
		
		private static final long serialVersionUID = 1L;

		public final long id;
		public final long date;
		public final String text;
		public final int likeCount;
		public final boolean isLiked;
		public final ImagesObject images;
		
		public CommentObject(long id, long date, String text, int likeCount, boolean isLiked, ImagesObject images) {
			this.id = id;
			this.date = date;
			this.text = text;
			this.likeCount = likeCount;
			this.isLiked = isLiked;
			this.images = images;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(id);
			dest.writeLong(date);
			dest.writeString(text);
			dest.writeInt(likeCount);
			// Stored as 1 or 0; the creator treats any positive int as true.
			dest.writeInt(isLiked ? 1 : 0);
			dest.writeParcelable(images, flags);
		}
		
		public static final Creator<CommentObject> CREATOR = new Creator<CommentObject>() {
			@Override
			public CommentObject[] newArray(int size) {
				return new CommentObject[size];
			}
			
			@Override
			public CommentObject createFromParcel(Parcel source) {
				// The two readLong calls fill id and then date, matching the write order.
				return new CommentObject(source.readLong(), source.readLong(), source.readString(),
						source.readInt(), source.readInt() > 0? true : false, source.<ImagesObject>readParcelable(classLoader));
			}
		};
	}
	
	public static class ImagesObject implements Parcelable, Serializable{

		private static final long serialVersionUID = 1L;

		public final Image image1;
		public final Image image2;
		public final Image image3;
		public final Image image4;
		public final Image image5;
		
		/**
		 * Leaves image5 null; that null still goes into the parcel as a null marker and comes back
		 * as null.
		 */
		public ImagesObject(Image image1, Image image2, Image image3, Image image4) {
			this(image1, image2, image3, image4, null);
		}
		
		public ImagesObject(Image image1, Image image2, Image image3, Image image4, Image image5) {
			this.image1 = image1;
			this.image2 = image2;
			this.image3 = image3;
			this.image4 = image4;
			this.image5 = image5;
		}

		/**
		 * Counts only image1 to image4; image5 is left out of the count.
		 */
		public int size() {
			return ((image1 != null ? 1 : 0) + (image2 != null ? 1 : 0)
					+ (image3 != null ? 1 : 0) + (image4 != null ? 1 : 0));
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// A null image is written as a null marker, so readParcelable on the other side
			// returns null and all five slots keep their positions.
			dest.writeParcelable(image1, flags);
			dest.writeParcelable(image2, flags);
			dest.writeParcelable(image3, flags);
			dest.writeParcelable(image4, flags);
			dest.writeParcelable(image5, flags);
		}
		
		public static final Creator<ImagesObject> CREATOR = new Creator<ImagesObject>() {
			@Override
			public ImagesObject[] newArray(int size) {
				return new ImagesObject[size];
			}
			
			@Override
			public ImagesObject createFromParcel(Parcel source) {
				return new ImagesObject(source.<Image>readParcelable(classLoader), source.<Image>readParcelable(classLoader),
						source.<Image>readParcelable(classLoader), source.<Image>readParcelable(classLoader),
						source.<Image>readParcelable(classLoader));
			}
		};
	}

}
