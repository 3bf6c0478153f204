/*
 * A command-line walk through the principal's calls: it logs in the user given as the first
 * argument, then looks up the service given as the second by name and ID. It prints that service's
 * QoS and the user's subscriptions and PEs in it, then verifies subscription (plainly and against
 * an AND lock built from those PEs) and publication. Every result goes through show, which prints
 * either granted or the refusal's text, type and code. A jDacsException from any step inside the
 * try skips the remaining steps, and the finally block logs out.
 */
import com.selnono.dacs.jDacsException;
import com.selnono.dacs.jDacsLock;
import com.selnono.dacs.jDacsPrincipal;
import com.selnono.dacs.jDacsResult;
import com.selnono.dacs.jDacsUsageReason;
import java.util.Vector;

/** Logs in the user named on the command line and shows what the daemon says of the service named. */
public class Example {
    public static void main(String[] args) throws Exception {
        String user = args.length > 0 ? args[0] : "alice";
        String service = args.length > 1 ? args[1] : "IDN";
        jDacsPrincipal principal = new jDacsPrincipal();
        // A refused login returns before the try, so the Logout in finally runs only after a
        // granted one.
        if (!show("login " + user, principal.Login(new jDacsUsageReason(), user)))
            return;
        try {
            int id = principal.LookupServiceID(service);
            System.out.println("service " + service + ": ID " + id + ", name " + principal.LookupServiceName(id));
            Vector qos = new Vector(), subscriptions = new Vector(), pes = new Vector();
            principal.LookupServiceQoS(id, qos);
            System.out.println("QoS: " + qos);
            jDacsResult result = principal.LookupSubscriptionList(id, subscriptions);
            show("subscription list " + subscriptions, result);
            // A null second argument is accepted for a lookup by ID, as LookupTest also shows.
            result = principal.LookupPEList(id, null, pes);
            show("PE list " + pes, result);
            show("subscription", principal.VerifySubscription(service));
            jDacsLock lock = new jDacsLock(jDacsLock.AND);
            lock.SetServiceID(id);
            for (Object pe : pes)
                lock.append((Long) pe);
            byte[] bytes = lock.toByteArray();
            show("subscription with " + lock.toString(bytes), principal.VerifySubscription(service, bytes));
            show("publication", principal.VerifyPublication(service));
        } catch (jDacsException e) {
            // The jDacsException carries its own jDacsResult, so the refusal is printed the same
            // way as a returned one.
            show("lookup", e.getResult());
        } finally {
            principal.Logout();
        }
    }

    /**
     * Returns true only for SUCCESS; main uses the return value just to stop after a refused
     * login.
     */
    private static boolean show(String what, jDacsResult result) {
        boolean granted = result.GetResultVal() == jDacsResult.SUCCESS;
        System.out.println(what + ": " + (granted ? "granted" : "refused - " + result.GetResultString()
                + " (type " + result.GetErrorTypeVal() + ", code " + result.GetErrorCodeVal() + ")"));
        return granted;
    }
}
