package app.bridge;

import androidx.datastore.preferences.protobuf.j0_2;

/**
 * Replies with status "unavailable". Both kinds send the identical reply, so kind does not change
 * the outcome.
 */
public final class UnavailableReplyTask implements Runnable {
    public final int kind;
    public final E5.o_2 doneFlag;
    public final T1.b_2 client;
    public final G4.i_2 result;

    public UnavailableReplyTask(int i, E5.o_2 doneFlag, G4.i_2 result, T1.b_2 client) {
        this.kind = i;
        this.doneFlag = doneFlag;
        this.client = client;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                j0_2.t(this.doneFlag, this.client, this.result, s5.t_2.I(new r5.e_2("status", "unavailable")));
                break;
            default:
                j0_2.t(this.doneFlag, this.client, this.result, s5.t_2.I(new r5.e_2("status", "unavailable")));
                break;
        }
    }
}
