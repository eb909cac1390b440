/*
 * Stand-in for the phone's platform, so the app builds and runs under Robolectric.
 * The radio technologies available for an APN, sent as the "rats" extra of
 * com.lge.intent.action.ACTION_SMOOTHED_RAT_AVAILABILITY_INFO (14 = LTE, 18 = IWLAN).
 */
package android.telephony;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class AvailableRatInfo implements Parcelable {
    public Integer[] rats;

    public AvailableRatInfo(Integer... rats) {
        this.rats = rats;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rats.length);
        for (Integer rat : rats) {
            dest.writeInt(rat);
        }
    }

    public static final Parcelable.Creator<AvailableRatInfo> CREATOR =
            new Parcelable.Creator<AvailableRatInfo>() {
                @Override
                public AvailableRatInfo createFromParcel(Parcel in) {
                    Integer[] rats = new Integer[in.readInt()];
                    for (int i = 0; i < rats.length; i++) {
                        rats[i] = in.readInt();
                    }
                    return new AvailableRatInfo(rats);
                }

                @Override
                public AvailableRatInfo[] newArray(int size) {
                    return new AvailableRatInfo[size];
                }
            };

    @Override
    public String toString() {
        return "AvailableRatInfo{rats=" + Arrays.toString(rats) + "}";
    }
}
