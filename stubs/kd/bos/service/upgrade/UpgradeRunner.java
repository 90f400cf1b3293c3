// Stands in for the host's upgrade runner: the part that creates each upgrade service and calls it.
package kd.bos.service.upgrade;

public class UpgradeRunner {
    /**
     * Takes class names of upgrade services, runs each on the data key "scm" and prints a line a
     * service: its class, success, log and error info.
     */
    public static void main(String[] args) throws Exception {
        for (String className : args) {
            IUpgradeService service = (IUpgradeService) Class.forName(className).getDeclaredConstructor().newInstance();
            UpgradeResult result = service.beforeExecuteSqlWithResult(null, null, "scm", null);
            System.out.println(className + ": success=" + result.isSuccess() + ", log=" + result.getLog()
                    + ", errorInfo=" + result.getErrorInfo());
        }
    }
}
