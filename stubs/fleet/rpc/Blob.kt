// Stand-in for the host platform's RPC payload (fleet.rpc.core).
package fleet.rpc.core

class Blob(val bytes: ByteArray)
