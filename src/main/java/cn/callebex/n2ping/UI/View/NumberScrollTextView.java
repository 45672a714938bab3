/*
 * The setters store a start value, an end value, an int-or-float flag and a duration. start()
 * builds a linear ValueAnimator between the two values, writes each frame's value as text, and
 * calls the EndListener when the run ends. The setters only store values, so they must be called
 * before start() to affect that run. withNumber counts up from 0.
 */
package cn.callebex.n2ping.UI.View;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

/**
 * A TextView that counts from one number to another over a set duration and then tells its
 * EndListener.
 */
public class NumberScrollTextView extends TextView implements IRiseNumber {

    public interface EndListener {
        void onEndFinish();
    }

    private float fromNumber;
    private float endNumber;
    /**
     * Sets the text format: true cuts the value to a whole number, false shows two decimals.
     */
    private boolean isInt = true;
    /**
     * Milliseconds, 1000 unless setDuration is called.
     */
    private long duration = 1000;
    private EndListener endListener;
    private ValueAnimator animator;

    public NumberScrollTextView(Context context) {
        super(context);
    }

    public NumberScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberScrollTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void withNumber(int number) {
        setFromAndEndNumber(0, number);
    }

    @Override
    public void withNumber(float number) {
        setFromAndEndNumber(0f, number);
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void setOnEndListener(EndListener callback) {
        endListener = callback;
    }

    @Override
    public void setFromAndEndNumber(int fromNumber, int endNumber) {
        this.fromNumber = fromNumber;
        this.endNumber = endNumber;
        isInt = true;
    }

    @Override
    public void setFromAndEndNumber(float fromNumber, float endNumber) {
        this.fromNumber = fromNumber;
        this.endNumber = endNumber;
        isInt = false;
    }

    @Override
    public void start() {
        // Cancelling the running animation first stops two animators from writing the text at
        // once. Cancelling also fires onAnimationEnd, so the end listener is called for the old
        // run.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(fromNumber, endNumber);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // Example: 41.7 shows as "41" when isInt and as "41.70" otherwise. String.format
                // uses the default locale, so the decimal mark may be a comma.
                setText(isInt ? String.valueOf((int) value) : String.format("%.2f", value));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The field is read when the run ends, so a listener set during the animation is
                // still called.
                if (endListener != null) {
                    endListener.onEndFinish();
                }
            }
        });
        animator.start();
    }
}
