/*
 * Shows an hh:mm:ss countdown in a TextView and calls the listener when it ends. setDownTime must
 * come before startDownTimer, which reads the seconds once when it builds the timer.
 */
package download.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * 倒计时，显示剩余时间，到时回调 onFinish
 */
public class CutDownTimeView extends TextView {

    public interface OnCountDownTimerListener {
        void onFinish();
    }

    private OnCountDownTimerListener mListener;
    private long mDownTime;
    private CountDownTimer mTimer;

    public CutDownTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDownTimerListener(OnCountDownTimerListener listener) {
        mListener = listener;
    }

    public void setDownTime(long seconds) {
        mDownTime = seconds;
    }

    public void startDownTimer() {
        // Restarting cancels the earlier timer, so two timers never write the text at once.
        if (mTimer != null) {
            mTimer.cancel();
        }
        setText("");
        // Zero or negative seconds leave the text blank, and the listener is never called.
        if (mDownTime <= 0) {
            return;
        }
        mTimer = new CountDownTimer(mDownTime * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so 2999 ms left shows 00:00:03 and not 00:00:02; hours are not
                // wrapped, so 360000 seconds shows 100:00:00.
                long s = (millisUntilFinished + 999) / 1000;
                setText(String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
            }

            @Override
            public void onFinish() {
                setText("");
                if (mListener != null) {
                    mListener.onFinish();
                }
            }
        }.start();
    }
}
