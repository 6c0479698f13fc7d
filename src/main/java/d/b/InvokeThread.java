/*
 * Thread that, once started, invokes the given no-argument Kotlin function on itself.
 */
package d.b;

public final class InvokeThread extends Thread {
    public final kotlin.jvm.functions.Function0 block;

    @Override
    public void run() {
        this.block.invoke();
    }

    public InvokeThread(kotlin.jvm.functions.Function0 block) {
        this.block = block;
    }
}
