// Plain stand-in for the older plug-in's SSH access to a Huawei server's BMC: it holds the login only.
package nm20plugin;

public class HuaweiServerSSHCommand {
	public String address;
	public String user;
	public String password;
}
