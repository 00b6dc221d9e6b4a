/*
 * Parcelable wrapper of an Intent plus option flags that decide how it starts. Bit 1 starts it
 * through a TaskStackBuilder stack that includes its parent activities, with the first intent
 * opening and clearing a new task. Bit 2 keeps that first intent on top of the home task as well.
 * Without bit 1 the intent is started directly. writeToParcel and the private constructor must
 * keep the same field order.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.TaskStackBuilder;

public class LaunchIntent implements Parcelable {

    public static final Parcelable.Creator<LaunchIntent> CREATOR = new Creator<LaunchIntent>() {

        @Override
        public LaunchIntent createFromParcel(Parcel parcel) {
            return new LaunchIntent(parcel);
        }

        @Override
        public LaunchIntent[] newArray(int size) {
            return new LaunchIntent[size];
        }
    };

    public static int defaultFlags;

    public Intent intent;
    public int flags;

    public void launch(Context context) {
        //Flag 1: start through a task stack built from the intent
        if ((flags & 1) != 0) {
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

            taskStackBuilder.addNextIntentWithParentStack(intent);

            // Each intent is copied from the builder, so the added flags do not change the
            // builder's own; only the first gets NEW_TASK, CLEAR_TASK and TASK_ON_HOME.
            Intent[] intents = new Intent[taskStackBuilder.getIntentCount()];
            if (intents.length != 0) {
                intents[0] = new Intent(taskStackBuilder.editIntentAt(0)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                for (int i = 1; i < intents.length; i++) {
                    intents[i] = new Intent(taskStackBuilder.editIntentAt(i));
                }
            }

            // When the builder yields no intents, nothing is started.
            if (intents.length == 0) {
                //Do nothing. No intent to start
                return;
            }

            //Without flag 2 the first intent does not start on top of the home task
            if ((this.flags & 2) == 0) {
                Intent firstIntent = intents[0];
                // Both branches clear only TASK_ON_HOME; removeFlags exists from API 26, so older
                // versions mask the bit out. For example, flags 1 clears it and flags 3 keeps it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    firstIntent.removeFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                } else {
                    firstIntent.setFlags(firstIntent.getFlags() & ~Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                }
            }

            context.startActivities(intents);
        } else {
            context.startActivity(intent);
        }
    }

    public LaunchIntent(Intent intent, int flags) {
        if (intent == null) {
            throw new NullPointerException();
        }

        this.intent = intent;
        this.flags = flags;
    }

    public Intent getIntent() {
        return intent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Intent first, then this.flags, matching the read order; the flags parameter is the
        // parcel write flags, not the launch flags.
        parcel.writeParcelable(intent, flags);
        parcel.writeInt(this.flags);
    }

    private LaunchIntent(Parcel parcel) {
        this.intent = parcel.readParcelable(Intent.class.getClassLoader());
        this.flags = parcel.readInt();
    }
}
