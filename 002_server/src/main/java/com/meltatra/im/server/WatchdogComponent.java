/*
 * Tracks one managed process through its pid file and restarts it with the imadmin script when a
 * check fails. The pid read from the file decides everything: 0 (file missing, empty or not a
 * number) means a deliberate shutdown and clears all state, while any other pid is probed with ps.
 * check and its helpers only update the _running and _operational flags. watch and watchRunning
 * also record the result in a sliding window of recent cycles and restart on failure, and
 * getFailuresCount reports how many windowed cycles failed. checkOperational is protected and
 * called by check, so a subclass can give check a stricter meaning than a live process.
 */
package com.meltatra.im.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class WatchdogComponent {

    private String _configFile;
    protected boolean _running;
    protected boolean _operational;
    private String _pidFileName;
    private File _pidFile;
    private String _module;
    /**
     * One Boolean per watched cycle, oldest first, holding at most _maxNumberOfCycles entries.
     */
    private ArrayList _statusList;
    /**
     * A cached count of false entries, recomputed after each added cycle and zeroed by reset.
     */
    private int _failuresCount;
    private int _maxNumberOfCycles;
    private int _defaultNbOfCycles = 10;

    WatchdogComponent(String configFile, String pidFileName, String module, Integer numberOfCycles) {
        super();
        _configFile = configFile;
        _pidFileName = pidFileName;
        try {
            _pidFile = new File(pidFileName);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        _module = module;
        // A null cycle count falls back to the default of 10.
        if (numberOfCycles != null) {
            _maxNumberOfCycles = numberOfCycles.intValue();
        } else {
            _maxNumberOfCycles = _defaultNbOfCycles;
        }
        init();
    }

    WatchdogComponent(String configFile, String pidFileName, String module) {
        this(configFile, pidFileName, module, null);
    }

    /**
     * Runs at construction and whenever the pid is 0, so a deliberate shutdown also forgets all
     * past failures.
     */
    private void reset() {
        _running = false;
        _operational = false;
        _failuresCount = 0;
        _statusList.clear();
    }

    private void init() {
        _statusList = new ArrayList();
        reset();
    }

    public int getNumberOfCycles() {
        return _statusList.size();
    }

    private void failuresCountRefresh() {
        int tmp;
        int rv = 0;
        // Counts the false entries; for example [true, false, true, false] gives 2.
        for (int i = 0; i < _statusList.size(); i++) {
            tmp = ((Boolean) _statusList.get(i)).booleanValue() ? 1 : 0;
            if (tmp == 0)
                rv++;
        }
        _failuresCount = rv;
    }

    public int getFailuresCount() {
        return _failuresCount;
    }

    private void addCycleStatus(boolean cycleStatus) {
        _statusList.add(new Boolean(cycleStatus));
        // Keeps the window bounded: with a maximum of 10, the 11th add drops the oldest entry, so
        // the count covers only the last 10 cycles.
        if (_statusList.size() > _maxNumberOfCycles)
            _statusList.remove(0);
        failuresCountRefresh();
    }

    private int getPid(File myFile) {
        int myPid = 0;
        String tmp = "0";
        try {
            if (myFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(myFile));
                // read first line and remove spaces
                tmp = reader.readLine();
                reader.close();
            } else {
                Log.debug("pid file not found: " + myFile.getAbsolutePath());
            }
            // A missing file leaves tmp at "0". An empty file makes readLine return null, and
            // non-numeric text fails to parse; both exceptions are caught, so all these cases
            // yield 0.
            myPid = Integer.parseInt(tmp.trim());
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return myPid;
    }

    private int getPid() {
        return getPid(_pidFile);
    }

    /**
     * get the the pid from pid file
     */
    protected int getPid(String myFileName) {
        return getPid(new File(myFileName));
    }

    protected String getModule() {
        return _module;
    }

    public boolean checkShutDown() {
        // Any non-zero pid counts as not shut down; whether that process exists is left to
        // checkRunning.
        if (getPid() != 0) {
            return false;
        }
        reset();
        return true;
    }

    public boolean checkRunning() {
        _running = false;
        try {
            if (!checkShutDown()) {
                // Running means ps exits with status 0 for that pid; its output is not shown. Any
                // exception leaves _running false.
                _running = (runCmd("/bin/ps -p" + getPid(), false) == 0);
            }
        } catch (Exception e) {

        }
        ;

        return _running;
    }

    protected boolean checkOperational() {
        // In this class, operational means no more than running.
        _operational = checkRunning();
        return _operational;
    }

    public boolean isOperational() {
        return _operational;
    }

    public boolean isRunning() {
        return _running;
    }

    /**
     * Returns the process exit status, or 1 if starting or waiting on it throws. When output is
     * true, two threads copy the command's stdout and stderr to the console.
     */
    protected int runCmd(String myCmd, boolean output) {
        BufferedReader stdInput;
        BufferedReader stdErr;
        int rv = -1;
        try {
            Process p = Runtime.getRuntime().exec(myCmd);
            if (output) {
                // see what the output comes through console
                stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
                // display console output
                new Thread(new ConsoleOutputRunnable(stdInput)).start();
                stdErr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                // display error output
                new Thread(new ConsoleOutputRunnable(stdErr)).start();
            }

            rv = p.waitFor();
        } catch (Exception e) {
            rv = 1;
        }
        ;
        return rv;
    }

    protected int runCmd(String myCmd) {
        return runCmd(myCmd, true);
    }

    public int restart() {
        // Stops only when a pid is recorded, then returns the exit status of the start command.
        if (!checkShutDown()) {
            runCmd(WatchdogComponent.getCommandString(_module, "stop", _configFile));
        }
        return runCmd(WatchdogComponent.getCommandString(_module, "start", _configFile));
    }

    public boolean check() {
        if (!checkRunning()) {
            _operational = false;
            return false;
        }
        return checkOperational();
    }

    /**
     * Returns -1 when the check passed and nothing was restarted, and -2 when the pid file shows a
     * shutdown, in which case no cycle is recorded. Otherwise it returns the restart's exit
     * status.
     */
    public int watchRV() {
        int rv = -1;
        boolean cycleStatus = check();
        // strange as this may sound this is to consider shutdown.
        // checking twice isn't that expensive
        if (!checkShutDown()) {
            addCycleStatus(cycleStatus);
            if (!cycleStatus)
                rv = restart();
        } else {
            rv = -2;
        }
        return rv;
    }

    public int watchRunningRV() {
        int rv = -1;
        boolean cycleStatus = checkRunning();
        // strange as this may sound this is to consider shutdown.
        // checking twice isn't that expensive
        if (!checkShutDown()) {
            addCycleStatus(cycleStatus);
            if (!cycleStatus)
                rv = restart();
        } else {
            rv = -2;
        }
        return rv;
    }

    public boolean watch() {
        // True only when a restart was run and its status is not negative, which the caller treats
        // as "restarted this cycle".
        return (watchRV() >= 0);
    }

    public boolean watchRunning() {
        // Same contract as watch, but the cycle is judged by checkRunning alone.
        return (watchRunningRV() >= 0);
    }

    /**
     * Get the admin command string
     * 
     * @param module What might be affected by this command.Possible values: "server", "mux",
     *        "calbot" or "all"
     * @param action The admin action that starts or stops modules.Possible values: "start",
     *        "stop" or "restart"
     * @param configFile the configuration file to be used.Typically the default system
     *        configuraton file
     * @return a command as a <CODE>String</CODE>, empty if module or action is unknown
     */
    private static String getCommandString(String module, String action, String configFile) {
        String _administrativeBin = "sh imadmin -c ";
        String _adminStartCmd = "start";
        String _adminStopCmd = "stop";
        String _adminRestartCmd = "refresh";
        String _adminServerSuffix = "server";
        String _adminMuxSuffix = "multiplexor";
        String _adminCalBotSuffix = "agent-calendar";
        String _adminAllSuffix = "legacy";
        String _serverLabel = "server";
        String _muxLabel = "mux";
        String _calbotLabel = "calbot";
        String _startLabel = "start";
        String _stopLabel = "stop";
        String _restartLabel = "restart";
        // For example, module "mux", action "start" and config "../config/iim.conf" give "sh
        // imadmin -c ../config/iim.conf start multiplexor". "restart" maps to refresh and "all"
        // maps to legacy.
        String rv = _administrativeBin + configFile;

        if (((module.equalsIgnoreCase("all")) || (module.equalsIgnoreCase(_serverLabel))
                || (module.equalsIgnoreCase(_muxLabel)) || (module.equalsIgnoreCase(_calbotLabel)))
                && ((action.equalsIgnoreCase(_startLabel)) || (action.equalsIgnoreCase(_stopLabel)) || (action
                        .equalsIgnoreCase(_restartLabel)))) {

            rv += " ";

            if (action.equalsIgnoreCase(_startLabel))
                rv += _adminStartCmd;
            else if (action.equalsIgnoreCase(_stopLabel))
                rv += _adminStopCmd;
            else
                rv += _adminRestartCmd;

            rv += " ";

            if (module.equalsIgnoreCase(_serverLabel))
                rv += _adminServerSuffix;
            else if (module.equalsIgnoreCase(_muxLabel))
                rv += _adminMuxSuffix;
            else if (module.equalsIgnoreCase(_calbotLabel))
                rv += _adminCalBotSuffix;
            else
                rv += _adminAllSuffix;
        } else {
            // Unknown modules or actions give an empty command; runCmd then reports status 1,
            // because exec rejects an empty command.
            rv = "";
        }
        return rv;
    }

    static class ConsoleOutputRunnable implements Runnable {
        BufferedReader stdInput;

        ConsoleOutputRunnable(BufferedReader stdInput) {
            this.stdInput = stdInput;
        }

        /**
         * Echoes lines until the stream ends; a read exception ends the thread without any
         * message.
         */
        public void run() {
            String s = null;
            try {
                while ((s = stdInput.readLine()) != null)
                    System.out.println(s);
            } catch (Exception e) {
            }

        }
    }

}
