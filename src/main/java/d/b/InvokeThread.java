package d.b;

/**
 * Runs block on this new thread only when start() is called; calling run() runs it on the caller.
 */
public final class InvokeThread extends Thread {
    public final d.d.a.a_2 block;

    @Override
    public void run() {
        this.block.invoke();
    }

    public InvokeThread(d.d.a.a_2 block) {
        this.block = block;
    }
}
