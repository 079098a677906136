package com.belrorix.voxox.utils.sip;

/**
 * Receives the choice made on an answer control.
 */
public interface DtmfListener {

    /**
     * @param which 0 when the left target was chosen (answer), 1 for the right one (decline / hang up).
     */
    void onLeftRight(int which);

    /**
     * What a locker guards.
     */
    enum LockType {
        CALL
    }

    /**
     * A view that hands a left or right choice to its {@link DtmfListener}.
     */
    interface Locker {
        void setOnLeftRightListener(DtmfListener listener);

        void setTypeOfLock(LockType type);

        int getLayoutingWidth();

        int getLayoutingHeight();

        void setVisibility(int visibility);

        void show();
    }
}
