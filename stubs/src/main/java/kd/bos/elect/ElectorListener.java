package kd.bos.elect;

/**
 * Stand-in for the host's kd.bos.elect.ElectorListener: told when this node becomes or stops
 * being the master.
 */
public interface ElectorListener {
    void notifyMaster();

    void notifyLostMaster();
}
