// Stand-in for Amazon Kinesis: kinesalite (npm, stubs/package.json) over HTTPS, on 127.0.0.1:18445
// only (the port stubs/aws/regions.xml names). A new stream stays CREATING, and a deleted one
// DELETING, for 800 ms, so a status read right after either still sees that state.
var kinesalite = require('kinesalite')

var server = kinesalite({ssl: true, createStreamMs: 800, deleteStreamMs: 800, updateStreamMs: 800})
server.listen(18445, '127.0.0.1', function() {
  console.log('Kinesis stand-in (kinesalite) listening on https://127.0.0.1:18445')
})
process.on('SIGTERM', function() { process.exit(0) })
process.on('SIGINT', function() { process.exit(0) })
