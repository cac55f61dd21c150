/*
 * Serializes tasks for Tape's FileObjectQueue through an Android Parcel. writeParcelable records
 * the task's class before its fields, so readParcelable can find the matching CREATOR with the app
 * class loader.
 */
package com.teldavik.rw.transact;

import android.content.Context;
import android.os.Parcel;

import com.squareup.tape.FileObjectQueue;

import java.io.IOException;
import java.io.OutputStream;

public class ParcelableTaskConverter implements FileObjectQueue.Converter<ParcelableTask> {

    private Context mContext;

    public ParcelableTaskConverter(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public ParcelableTask from(byte[] bytes) throws IOException {
        ParcelableTask task = null;
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // After unmarshall the position sits at the end of the data, so it must be reset before
        // reading.
        parcel.setDataPosition(0);
        ClassLoader classLoader = mContext.getClassLoader();
        task = parcel.readParcelable(classLoader);
        // Recycling returns the parcel to Android's pool; the task has already been read out of
        // it.
        parcel.recycle();
        return task;
    }

    @Override
    public void toStream(ParcelableTask o, OutputStream bytes) throws IOException {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(o, 0);
        bytes.write(parcel.marshall());
        parcel.recycle();
        bytes.close();
    }

}
