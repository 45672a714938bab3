/*
 * Contract for a view that animates a number from a start to an end value over a set duration,
 * with int and float variants and a callback when it ends.
 */
package cn.callebex.n2ping.UI.View;

public interface IRiseNumber {
    void withNumber(int number);

    void withNumber(float number);

    void setDuration(long duration);

    void setOnEndListener(NumberScrollTextView.EndListener callback);

    void setFromAndEndNumber(int fromNumber, int endNumber);

    void setFromAndEndNumber(float fromNumber, float endNumber);

    void start();
}
