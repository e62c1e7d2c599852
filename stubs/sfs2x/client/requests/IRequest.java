// Stand-in for the SmartFoxServer 2X client API's IRequest: what SmartFox.send takes.
package sfs2x.client.requests;

public interface IRequest {
}
