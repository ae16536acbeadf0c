// Stand-in for the binary RPC library's fault type, written from the callers in this project.
package biz.papercut.binrpc.common;

/**
 * A fault returned by the remote side in place of a reply.
 */
public class RPCFault extends Exception {

    public RPCFault(String message) {
        super(message);
    }
}
