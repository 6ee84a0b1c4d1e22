package org.dalreza.server.testapp;

import org.dalreza.server.report.RefReportProcess;

/**
 * Process "ReportProcess" of test-process.xml: its reports are read next to this class.
 */
public class ReportProcess extends RefReportProcess {

	private static final long serialVersionUID = 1L;
}
