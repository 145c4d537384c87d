// Stand-in for the node-interface library (no registry serves it): only the members this plug-in calls.
package ni.nmlib;

public class Nm30Commands extends Nm20Commands {
}
