/*
 * Takes one live reading of the log topic through a Kafka AdminClient that exists only for the
 * duration of the call. The order is: brokers, then whether the topic exists, then each
 * partition's earliest and latest offsets, then every consumer group's committed offsets on that
 * topic. All of these are folded partition by partition into a KafkaTopicInfo. Both health
 * handlers and sample handlers build a new helper for every request.
 */
package kd.bos.eye.api.loghealth.helper.kafka;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

import kd.bos.eye.api.loghealth.common.LogHealthConstants;
import kd.bos.eye.api.loghealth.entity.config.KafkaConfig;
import kd.bos.eye.api.loghealth.util.LogHealthUtils;

/**
 * Reads the Kafka of the logs with an admin client on the configured client properties.
 */
public class KafkaHealthHelper {
    /**
     * Supplies the broker list, the topic and the client properties; nothing else is held between
     * calls.
     */
    private final KafkaConfig kafkaConfig;

    public KafkaHealthHelper(KafkaConfig kafkaConfig) {
        this.kafkaConfig = kafkaConfig;
    }

    /**
     * The brokers and the log topic's offsets, read now.
     *
     * @throws Exception when the configuration lacks the Kafka part or Kafka does not answer in the
     *                   request timeout
     */
    public KafkaTopicInfo getTopicInfo() throws Exception {
        // Fails before any connection is attempted, with an IllegalConfigException naming the
        // broker-list key.
        LogHealthUtils.checkConfigValue(LogHealthConstants.LOG_BROKER_LIST, kafkaConfig.getServerUrl());
        String topic = kafkaConfig.getTopic();
        KafkaTopicInfo info = new KafkaTopicInfo();
        info.setServerUrl(kafkaConfig.getServerUrl());
        info.setTopic(topic);
        // try-with-resources closes the client on every path, including the early return and any
        // exception thrown by the blocking get() calls.
        try (AdminClient admin = AdminClient.create(kafkaConfig.getKafkaProperties())) {
            // Brokers are recorded as host:port, in the order the cluster reports them.
            admin.describeCluster().nodes().get().forEach(node -> info.getBrokers().add(node.host() + ":" + node.port()));
            info.setTopicExists(admin.listTopics().names().get().contains(topic));
            // A missing topic returns here, so every offset and the consumer group list keep their
            // zero or empty values.
            if (!info.isTopicExists()) {
                return info;
            }
            TopicDescription description = admin.describeTopics(Collections.singleton(topic)).allTopicNames().get().get(topic);
            // The same TopicPartition keys go into both maps, because a single listOffsets call
            // takes one spec per partition. Starts and ends therefore need two calls and can then
            // be looked up by the same key.
            Map<TopicPartition, OffsetSpec> earliest = new HashMap<>();
            Map<TopicPartition, OffsetSpec> latest = new HashMap<>();
            description.partitions().forEach(partition -> {
                earliest.put(new TopicPartition(topic, partition.partition()), OffsetSpec.earliest());
                latest.put(new TopicPartition(topic, partition.partition()), OffsetSpec.latest());
            });
            Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> starts = admin.listOffsets(earliest).all().get();
            Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> ends = admin.listOffsets(latest).all().get();
            Map<TopicPartition, Long> committed = new HashMap<>();
            // Each group's offsets are fetched in a separate round trip, so the time taken grows
            // with the number of consumer groups in the cluster.
            for (String group : admin.listConsumerGroups().all().get().stream().map(ConsumerGroupListing::groupId).collect(Collectors.toList())) {
                Map<TopicPartition, OffsetAndMetadata> offsets = admin.listConsumerGroupOffsets(group).partitionsToOffsetAndMetadata().get();
                boolean readsTopic = false;
                for (Map.Entry<TopicPartition, OffsetAndMetadata> offset : offsets.entrySet()) {
                    // Offsets of other topics and partitions that have no commit (null values) are
                    // skipped.
                    if (topic.equals(offset.getKey().topic()) && offset.getValue() != null) {
                        // Keeping the minimum makes the slowest group decide. If group A committed
                        // 120 and group B committed 80 on a partition, 80 is kept.
                        committed.merge(offset.getKey(), offset.getValue().offset(), Math::min);
                        readsTopic = true;
                    }
                }
                // Only groups with at least one commit on this topic are listed.
                if (readsTopic) {
                    info.getConsumerGroups().add(group);
                }
            }
            // Iterating the keys of earliest counts every partition exactly once. A partition that
            // no group has committed to counts with committed offset 0.
            for (TopicPartition partition : earliest.keySet()) {
                info.addPartition(starts.get(partition).offset(), ends.get(partition).offset(), committed.getOrDefault(partition, 0L));
            }
        }
        return info;
    }
}
