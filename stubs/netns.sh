#!/usr/bin/env bash
# Brings up the Sonos speaker stand-in (src/.../stubs/sonos) at a private address: the app refuses
# loopback speakers, so the speaker runs in its own network namespace joined to the host by a veth
# pair (host 10.77.0.1/24, speaker 10.77.0.2/24), with SSDP multicast 239.255.255.250 routed into it.
# usage: netns.sh start [CLASSPATH]   (default: target/test-classes + kotlin-stdlib; needs root, `ip`)
#        netns.sh stop
set -euo pipefail
ns=beatmonkey-sonos host_if=bmsonos0 ns_if=bmsonos1 host_ip=10.77.0.1 speaker_ip=10.77.0.2
root="$(cd "$(dirname "$0")/.." && pwd)"
state="$root/target/sonos-speaker"

stop() {
  if [ -f "$state/pid" ]; then kill "$(cat "$state/pid")" 2>/dev/null || true; rm -f "$state/pid"; fi
  ip route del 239.255.255.250/32 dev "$host_if" 2>/dev/null || true
  ip link del "$host_if" 2>/dev/null || true
  ip netns del "$ns" 2>/dev/null || true
}

start() {
  stop
  mkdir -p "$state"
  ip netns add "$ns"
  ip link add "$host_if" type veth peer name "$ns_if"
  ip link set "$ns_if" netns "$ns"
  ip addr add "$host_ip/24" dev "$host_if"
  ip link set "$host_if" up
  ip netns exec "$ns" ip addr add "$speaker_ip/24" dev "$ns_if"
  ip netns exec "$ns" ip link set "$ns_if" up
  ip netns exec "$ns" ip link set lo up
  ip route replace 239.255.255.250/32 dev "$host_if"
  local cp="${1:-}"
  if [ -z "$cp" ]; then
    local kv; kv="$(sed -n 's:.*<kotlin.version>\(.*\)</kotlin.version>.*:\1:p' "$root/pom.xml")"
    cp="$root/target/test-classes:${M2_REPO:-$HOME/.m2/repository}/org/jetbrains/kotlin/kotlin-stdlib/$kv/kotlin-stdlib-$kv.jar"
  fi
  ip netns exec "$ns" java -cp "$cp" com.example.beatmonkey.crystal.stubs.sonos.SonosSpeakerStubKt \
    "$speaker_ip" "$state" >"$state/speaker.log" 2>&1 &
  echo $! >"$state/pid"
  for _ in $(seq 100); do
    grep -q listening "$state/speaker.log" && return 0
    kill -0 "$(cat "$state/pid")" 2>/dev/null || break
    sleep 0.3
  done
  cat "$state/speaker.log" >&2
  stop
  return 1
}

case "${1:-}" in
  start) start "${2:-}" ;;
  stop) stop ;;
  *) echo "usage: $0 start [CLASSPATH] | stop" >&2; exit 2 ;;
esac
