/*
 * Process-wide serial flow-control settings held in one lazily created instance. Both port
 * controllers read it in getFlowControlMask whenever they apply default parameters, so a change
 * takes effect on the next send. Each setter logs and prints the new value.
 */
package dorneza.com_port;

import dorneza.logger.Log;

public class FlowControl {
    private FlowControl (){

    }

    public static FlowControl getInstance(){
        return FlowControlHolder.INSTANCE;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, once.
     */
    private static class FlowControlHolder{
        private static final FlowControl INSTANCE = new FlowControl();
    }
    /**
     * Defaults: only RTS/CTS input is on, so isFlow_control_disable starts as false.
     */
    private boolean flow_control_rtscts_in = true;
    private boolean flow_control_rtscts_out = false;
    private boolean flow_control_xonoff_in = false;
    private boolean flow_control_xonoff_out = false;

    public boolean isFlow_control_disable() {
        // True only when all four flags are false. The non-short-circuit & evaluates every flag.
        return !flow_control_rtscts_in & !flow_control_rtscts_out & !flow_control_xonoff_in & !flow_control_xonoff_out;
    }

    public boolean isFlow_control_rtscts_in() {
        return flow_control_rtscts_in;
    }

    public boolean isFlow_control_rtscts_out() {
        return flow_control_rtscts_out;
    }

    public boolean isFlow_control_xonoff_in() {
        return flow_control_xonoff_in;
    }

    public boolean isFlow_control_xonoff_out() {
        return flow_control_xonoff_out;
    }

    public void setFlow_control_xonoff_in(boolean flow_control_xonoff_in) {
        this.flow_control_xonoff_in = flow_control_xonoff_in;
        Log.log("flowControl", "xonoff_in").info(flow_control_xonoff_in);
        System.out.println("flow control: xonoff in = " + flow_control_xonoff_in);
    }

    public void setFlow_control_xonoff_out(boolean flow_control_xonoff_out) {
        this.flow_control_xonoff_out = flow_control_xonoff_out;
        Log.log("flowControl", "xonoff_out").info(flow_control_xonoff_out);
        System.out.println("flow control: xonoff out = " + flow_control_xonoff_out);
    }

    public void setFlow_control_rtscts_out(boolean flow_control_rtscts_out) {
        this.flow_control_rtscts_out = flow_control_rtscts_out;
        Log.log("flowControl", "rtscts_out").info(flow_control_rtscts_out);
        System.out.println("flow control: rtscts out = " + flow_control_rtscts_out);
    }

    /**
     * Sets all four flags to the opposite of the argument. Passing false turns every flag on
     * rather than restoring the defaults; passing true turns them all off. Each inner setter logs
     * separately before this summary line.
     */
    public void setFlow_control_disable(boolean flow_control_disable) {
        this.setFlow_control_rtscts_in(!flow_control_disable);
        this.setFlow_control_rtscts_out(!flow_control_disable);
        this.setFlow_control_xonoff_in(!flow_control_disable);
        this.setFlow_control_xonoff_out(!flow_control_disable);
        // Only the RTS/CTS input flag is reported, and it stands for all four because they were
        // just set together.
        System.out.println("flow control: " + flow_control_rtscts_in);
        Log.log("flowControl", "control_disable").info("flow control: " + flow_control_rtscts_in);
    }

    public void setFlow_control_rtscts_in(boolean flow_control_rtscts_in) {
        this.flow_control_rtscts_in = flow_control_rtscts_in;
        System.out.println("flow control: rtscts in = " + flow_control_rtscts_in);
        Log.log("flowControl", "control_rtscts_in").info("flow control: rtscts in = " + flow_control_rtscts_in);
    }

    /**
     * Returns a leading newline, then one tab-indented "name=value" line for each flag, for
     * example "\trtscts_in=true\n".
     */
    public String getFlowControlInfo(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\n");
        stringBuilder.append("\t").append("rtscts_in=").append(flow_control_rtscts_in).append("\n");
        stringBuilder.append("\t").append("rtscts_out=").append(flow_control_rtscts_out).append("\n");
        stringBuilder.append("\t").append("xonoff_in=").append(flow_control_xonoff_in).append("\n");
        stringBuilder.append("\t").append("xonoff_out=").append(flow_control_xonoff_out).append("\n");
        return stringBuilder.toString();
    }
}
