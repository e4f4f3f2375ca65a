-- XMPP server for the jabber tests and runs: Debian's prosody on loopback, no TLS,
-- SASL (SCRAM-SHA-1 or PLAIN) without encryption, a chat room service. Started by .ci/prosody.
interfaces = { "localhost" }
c2s_ports = { 5222 }
s2s_ports = { }
pidfile = "/run/prosody/backend-test.pid"
data_path = "/var/lib/prosody"
certificates = "/etc/prosody/certs"
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix" }
modules_disabled = { "s2s", "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
log = { info = "/var/log/prosody/backend-test.log", error = "/var/log/prosody/backend-test.err" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
    muc_room_locking = false
