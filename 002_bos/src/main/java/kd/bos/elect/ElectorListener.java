package kd.bos.elect;

/**
 * Told when this node becomes, or stops being, the master of an election.
 */
public interface ElectorListener {
    void notifyMaster();

    void notifyLostMaster();
}
