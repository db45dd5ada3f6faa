/*
 * Runs a WS-Management indication listener from the command line: the first argument, if any, is
 * parsed as the port, an anonymous IndicationListener formats each delivered instance, and
 * WSManagementListener.addListener binds it over http.
 */
import java.util.Arrays;

import javax.cim.CIMInstance;
import javax.cim.CIMProperty;
import javax.wbem.listener.IndicationListener;

import com.ws.wbem.client.adapter.wsman.WSManagementListener;

/**
 * Starts a WSManagementListener over http on the port given on the command line (0: any free
 * port), prints the port, then prints each indication it receives until it is stopped.
 */
public class ListenerExample
{
    public static void main(String[] args) throws Exception
    {
        // A non-numeric argument makes parseInt throw NumberFormatException, which ends main
        // before anything binds.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        IndicationListener printer = new IndicationListener()
        {
            public void indicationOccured(String id, CIMInstance indication)
            {
                StringBuilder buf = new StringBuilder(indication.getClassName() + " sent to " + id);
                for (CIMProperty<?> property : indication.getProperties())
                {
                    Object value = property.getValue();
                    // Array values are printed element by element, e.g. [a, b]; any other value,
                    // null included, goes through append as is.
                    buf.append("\n  ").append(property.getName()).append(" = ")
                        .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
                }
                System.out.println(buf);
            }
        };
        // The port printed is the one addListener returns, not the one requested.
        port = new WSManagementListener().addListener(printer, port, "http");
        System.out.println("Listening on port " + port + "; press Ctrl-C to stop.");
    }
}
