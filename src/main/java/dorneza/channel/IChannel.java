/*
 * Progress flags a channel exposes for creation, listening, initialisation and readiness.
 */
package dorneza.channel;

public interface IChannel {
    boolean isSuccessCreate();
    boolean isSuccessListning();
    boolean isSuccessInit();
    boolean isReady();
}
