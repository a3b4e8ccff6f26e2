// Stand-in for the host platform's join hints.
package kd.bos.algo;

public class JoinHint {

    private boolean nullAsZero;

    public boolean isNullAsZero() {
        return nullAsZero;
    }

    public void setNullAsZero(boolean nullAsZero) {
        this.nullAsZero = nullAsZero;
    }
}
