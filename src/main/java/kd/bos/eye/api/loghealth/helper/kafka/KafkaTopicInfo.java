/*
 * Starts empty and is filled only by KafkaHealthHelper, through getBrokers, getConsumerGroups and
 * the package-private addPartition; the summed fields have no setters.
 */
package kd.bos.eye.api.loghealth.helper.kafka;

import java.util.ArrayList;
import java.util.List;

/**
 * One reading of the Kafka of the logs: the brokers that answered and the log topic's offsets,
 * summed over its partitions. The committed offset of a partition is the least one of the consumer
 * groups that read the topic (0 when none does). backlog counts the messages kept but not yet
 * read; discardCount the messages that Kafka deleted before they were read.
 */
public class KafkaTopicInfo {
    private String serverUrl;
    private String topic;
    /**
     * The getter returns this live list, which the helper appends to directly.
     */
    private List<String> brokers = new ArrayList<>();
    private boolean topicExists;
    private List<String> consumerGroups = new ArrayList<>();
    /**
     * Each of these three totals is a plain sum over partitions.
     */
    private long logStartOffset;
    private long logEndOffset;
    private long committedOffset;
    private long backlog;
    private long discardCount;

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public List<String> getBrokers() {
        return brokers;
    }

    public boolean isTopicExists() {
        return topicExists;
    }

    public void setTopicExists(boolean topicExists) {
        this.topicExists = topicExists;
    }

    public List<String> getConsumerGroups() {
        return consumerGroups;
    }

    public long getLogStartOffset() {
        return logStartOffset;
    }

    public long getLogEndOffset() {
        return logEndOffset;
    }

    public long getCommittedOffset() {
        return committedOffset;
    }

    public long getBacklog() {
        return backlog;
    }

    public long getDiscardCount() {
        return discardCount;
    }

    /**
     * Adds one partition's offsets.
     */
    void addPartition(long start, long end, long committed) {
        // Read is taken as max(start, committed), because messages below start no longer exist.
        // With start 100, end 500 and committed 80, backlog grows by 400 and discardCount by 20.
        // With committed 300, backlog grows by 200 and discardCount by 0.
        logStartOffset += start;
        logEndOffset += end;
        committedOffset += committed;
        backlog += end - Math.max(start, committed);
        discardCount += Math.max(0, start - committed);
    }
}
