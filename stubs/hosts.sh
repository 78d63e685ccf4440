#!/usr/bin/env bash
# Starts the hosts the agent talks to, each one that does not answer yet, in the background with its output in
# stubs/target/logs, and waits until each answers: Kafka (KRaft, localhost:9092) and Elasticsearch
# (localhost:9200), the real servers from Maven Central, and the Jaeger collector stand-in (localhost:14268).
#   hosts.sh               start them
#   hosts.sh stop          stop every host that hosts.sh started
#   hosts.sh run CMD ...   start them, run CMD where hosts.sh was called, then stop what this call started
set -euo pipefail
caller=$PWD
cd "$(dirname "$0")"
run=$PWD/target
mkdir -p "$run/logs"
started=()

answers() { (exec 3<>"/dev/tcp/localhost/$1") 2>/dev/null; }

classpath() {
    [ -s "$run/$1.cp" ] || mvn -B -q -P "$1" dependency:build-classpath -Dmdep.outputFile="$run/$1.cp" >&2
    cat "$run/$1.cp"
}

start() { # name port java arguments...
    local name=$1 port=$2
    shift 2
    nohup java "$@" > "$run/logs/$name.log" 2>&1 &
    echo $! > "$run/$name.pid"
    started+=("$name")
    for _ in $(seq 180); do
        answers "$port" && { echo "$name started on localhost:$port"; return; }
        kill -0 "$(cat "$run/$name.pid")" 2>/dev/null || break
        sleep 1
    done
    echo "$name did not start, see $run/logs/$name.log" >&2
    exit 1
}

stop() { # names...
    for name in "$@"; do
        [ -e "$run/$name.pid" ] || continue
        pid=$(cat "$run/$name.pid")
        kill "$pid" 2>/dev/null && while kill -0 "$pid" 2>/dev/null; do sleep 1; done
        rm "$run/$name.pid"
        echo "stopped $name"
    done
}

start_hosts() {
    cat > "$run/kafka.properties" <<PROPERTIES
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
controller.listener.names=CONTROLLER
log.dirs=$run/kafka-data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPERTIES
    if ! answers 9092; then
        local kafka_cp
        kafka_cp=$(classpath kafka)
        [ -e "$run/kafka-data/meta.properties" ] || java -cp "$kafka_cp" kafka.tools.StorageTool format \
            -t "$(java -cp "$kafka_cp" kafka.tools.StorageTool random-uuid 2>/dev/null)" -c "$run/kafka.properties" > "$run/logs/kafka-format.log" 2>&1
        start kafka 9092 -cp "$kafka_cp" kafka.Kafka "$run/kafka.properties"
    fi
    answers 9200 || start elasticsearch 9200 -Xmx1g -cp "$(classpath elasticsearch)" org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner \
        -basePath "$run/elasticsearch" -numOfNode 1 -clusterName test_cluster -baseHttpPort 9199
    answers 14268 || start jaeger 14268 -cp "$(classpath jaeger)" jaeger/JaegerCollector.java
}

case "${1:-start}" in
    stop)
        stop kafka elasticsearch jaeger
        ;;
    run)
        shift
        trap 'stop "${started[@]}"' EXIT
        start_hosts
        cd "$caller"
        "$@"
        ;;
    *)
        start_hosts
        ;;
esac
