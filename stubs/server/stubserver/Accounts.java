/* Stand-in backend: version check and account cmds of /posp/webapp. */
package stubserver;

class Accounts {

	static void register(Backend b) {
		// no update is offered: data null
		b.on("webapp", "checkVersion", r -> Backend.ok(null));
	}
}
