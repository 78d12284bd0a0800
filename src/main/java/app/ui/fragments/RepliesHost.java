package app.ui.fragments;

/**
 * A parent fragment that hosts a RepliesFragment in its child manager. The replies tell it which
 * RepliesFragment is open (null once closed) and when their input form shows or hides, so the
 * host can toggle its own keyboard overlay and toolbar.
 */
public interface RepliesHost {
    void setRepliesListener(RepliesFragment repliesFragment);

    void onRepliesShown();

    void onRepliesHidden();
}
