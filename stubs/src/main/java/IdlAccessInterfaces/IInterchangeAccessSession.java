// Stand-in for the integration server's access interface (host API, not project code):
// a session of a logged-in user.
package IdlAccessInterfaces;

public interface IInterchangeAccessSession {
}
