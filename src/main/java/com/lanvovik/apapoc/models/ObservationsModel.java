/*
 * Holds one observation as a flat record of public fields, plus a parent link and a child list so
 * that observations can form a tree. The constructor takes every value except the children and
 * stores each one unchanged in its same-named field. The child list starts empty and is filled by
 * whoever builds the tree, and that code must also keep parent and child consistent. The setters
 * change single fields afterwards with no checks, and because the fields are public, callers can
 * also assign them directly.
 */
package com.lanvovik.apapoc.models;

import java.util.ArrayList;
import java.util.List;

/**
 * An observation of the host. Linked observations (reqlink &gt; 0) are children of the
 * observation with that reqnum.
 */
public class ObservationsModel {
	/**
	 * Boxed, so it can be null. Matching a reqlink against it with == compares Integer objects
	 * rather than numbers, which only happens to work inside the cached range -128 to 127; reqnum
	 * 500 and reqlink 500 are equal under equals but may differ under ==.
	 */
	public Integer reqnum;
	/**
	 * A null reqlink unboxes to a NullPointerException in a test such as reqlink > 0, so callers
	 * must check for null before comparing it numerically.
	 */
	public Integer reqlink;
	public String variant;
	public String ownedby;
	public String description;
	public String jobname;
	/**
	 * reqdate and the session fields below are kept as text and never parsed here, so any sorting
	 * or date arithmetic on them is up to the caller.
	 */
	public String reqdate;
	/**
	 * samplesDone, samples, interval, duration, reasonCode and r02Samples are Integer and may hold
	 * null. counter, in contrast, is an int and cannot be null.
	 */
	public Integer samplesDone;
	public String statusCode;
	public String dsname;
	public Integer samples;
	public String asid;
	public String system;
	public Integer interval;
	public Integer duration;
	public String sessionStart;
	public String sessionEnd;
	public String sessionDuration;
	public String sessionDeleteDate;
	/**
	 * The twelve extractor flags are independent booleans, from cicsExtractor to adabasExtractor.
	 * Any number of them may be true at once, and nothing here checks them against each other.
	 */
	public boolean cicsExtractor;
	public boolean cicsiExtractor;
	public boolean imsExtractor;
	public boolean imsiExtractor;
	public boolean db2Extractor;
	public boolean db2iExtractor;
	public boolean db2vExtractor;
	public boolean cdb2Extractor;
	public boolean mqseriesExtractor;
	public boolean javaExtractor;
	public boolean naturalExtractor;
	public boolean adabasExtractor;
	/**
	 * counter is taken only from the constructor or a direct field write. None of the setters
	 * below changes it.
	 */
	public int counter;
	public String thresSettings;
	public String stepsSched;
	public String stepNum;
	public String statusLong;
	public String statusShort;
	public String deleteFlag;
	public Integer reasonCode;
	public Integer r02Samples;
	public String sessionDateTime;
	public String stepName;
	public String procStep;
	public String progName;
	public String selectMstep;
	public String itemsSched;
	public String r02Description;
	public String flags3Type;
	public String stepInfo;
	public String schedInfo;
	public String validateSystem;
	public String db2Type;
	public String db2Subsystem;
	public String db2Schema;
	public String db2Name;
	public String triggers;
	public String triggeredBy;
	public String repeatTimes;
	public String repeatBeforeDate;
	/**
	 * A primitive boolean, so it is false unless the constructor argument or its setter makes it
	 * true.
	 */
	public boolean importedObservation;
	public String imsSubsystemId;
	public String imsTranCode;
	public String imsTxnCode;
	public String imsProgramName;
	public String imsUserId;
	/**
	 * Only the upward link is stored. The constructor does not add this object to parent.child, so
	 * code that builds the tree must add it there as well, or walking down from the parent will
	 * not reach it.
	 */
	public ObservationsModel parent;
	/**
	 * Each instance gets its own new empty list, so two observations never share children. The
	 * constructor leaves it empty even when a parent is given.
	 */
	public List<ObservationsModel> child = new ArrayList<ObservationsModel>();

	/**
	 * Parameters follow the field order exactly, and long runs of them share a type: strings,
	 * Integers, and the twelve extractor booleans. Swapping two neighbours therefore still
	 * compiles but stores the values in the wrong fields.
	 */
	public ObservationsModel(Integer reqnum,
			Integer reqlink,
			String variant,
			String ownedby,
			String description,
			String jobname,
			String reqdate,
			Integer samplesDone,
			String statusCode,
			String dsname,
			Integer samples,
			String asid,
			String system,
			Integer interval,
			Integer duration,
			String sessionStart,
			String sessionEnd,
			String sessionDuration,
			String sessionDeleteDate,
			boolean cicsExtractor,
			boolean cicsiExtractor,
			boolean imsExtractor,
			boolean imsiExtractor,
			boolean db2Extractor,
			boolean db2iExtractor,
			boolean db2vExtractor,
			boolean cdb2Extractor,
			boolean mqseriesExtractor,
			boolean javaExtractor,
			boolean naturalExtractor,
			boolean adabasExtractor,
			int counter,
			String thresSettings,
			String stepsSched,
			String stepNum,
			String statusLong,
			String statusShort,
			String deleteFlag,
			Integer reasonCode,
			Integer r02Samples,
			String sessionDateTime,
			String stepName,
			String procStep,
			String progName,
			String selectMstep,
			String itemsSched,
			String r02Description,
			String flags3Type,
			String stepInfo,
			String schedInfo,
			String validateSystem,
			String db2Type,
			String db2Subsystem,
			String db2Schema,
			String db2Name,
			String triggers,
			String triggeredBy,
			String repeatTimes,
			String repeatBeforeDate,
			boolean importedObservation,
			String imsSubsystemId,
			String imsTranCode,
			String imsTxnCode,
			String imsProgramName,
			String imsUserId,
			ObservationsModel parent) {
		// Every argument is stored as given, with no copy, default or null check. A null String or
		// Integer argument stays null in its field.
		this.reqnum = reqnum;
		this.reqlink = reqlink;
		this.variant = variant;
		this.ownedby = ownedby;
		this.description = description;
		this.jobname = jobname;
		this.reqdate = reqdate;
		this.samplesDone = samplesDone;
		this.statusCode = statusCode;
		this.dsname = dsname;
		this.samples = samples;
		this.asid = asid;
		this.system = system;
		this.interval = interval;
		this.duration = duration;
		this.sessionStart = sessionStart;
		this.sessionEnd = sessionEnd;
		this.sessionDuration = sessionDuration;
		this.sessionDeleteDate = sessionDeleteDate;
		// The extractor flags are copied in the same order as their parameters, cicsExtractor
		// through adabasExtractor.
		this.cicsExtractor = cicsExtractor;
		this.cicsiExtractor = cicsiExtractor;
		this.imsExtractor = imsExtractor;
		this.imsiExtractor = imsiExtractor;
		this.db2Extractor = db2Extractor;
		this.db2iExtractor = db2iExtractor;
		this.db2vExtractor = db2vExtractor;
		this.cdb2Extractor = cdb2Extractor;
		this.mqseriesExtractor = mqseriesExtractor;
		this.javaExtractor = javaExtractor;
		this.naturalExtractor = naturalExtractor;
		this.adabasExtractor = adabasExtractor;
		this.counter = counter;
		this.thresSettings = thresSettings;
		this.stepsSched = stepsSched;
		this.stepNum = stepNum;
		this.statusLong = statusLong;
		this.statusShort = statusShort;
		this.deleteFlag = deleteFlag;
		this.reasonCode = reasonCode;
		this.r02Samples = r02Samples;
		this.sessionDateTime = sessionDateTime;
		this.stepName = stepName;
		this.procStep = procStep;
		this.progName = progName;
		this.selectMstep = selectMstep;
		this.itemsSched = itemsSched;
		this.r02Description = r02Description;
		this.flags3Type = flags3Type;
		this.stepInfo = stepInfo;
		this.schedInfo = schedInfo;
		this.validateSystem = validateSystem;
		this.db2Type = db2Type;
		this.db2Subsystem = db2Subsystem;
		this.db2Schema = db2Schema;
		this.db2Name = db2Name;
		this.triggers = triggers;
		this.triggeredBy = triggeredBy;
		this.repeatTimes = repeatTimes;
		this.repeatBeforeDate = repeatBeforeDate;
		this.importedObservation = importedObservation;
		this.imsSubsystemId = imsSubsystemId;
		this.imsTranCode = imsTranCode;
		this.imsTxnCode = imsTxnCode;
		this.imsProgramName = imsProgramName;
		this.imsUserId = imsUserId;
		// parent is the last parameter and is stored last, after all the plain values.
		this.parent = parent;
	}

	/**
	 * Each setter below only assigns its field, with no validation or conversion. A null passed to
	 * an Integer setter is stored and fails only later, where the value is unboxed.
	 */
	public void setReqnum(Integer reqnum) {
		this.reqnum = reqnum;
	}

	public void setReqlink(Integer reqlink) {
		this.reqlink = reqlink;
	}

	public void setVariant(String variant) {
		this.variant = variant;
	}

	public void setOwnedby(String ownedby) {
		this.ownedby = ownedby;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setJobname(String jobname) {
		this.jobname = jobname;
	}

	public void setReqdate(String reqdate) {
		this.reqdate = reqdate;
	}

	public void setSamplesDone(Integer samplesDone) {
		this.samplesDone = samplesDone;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public void setDsname(String dsname) {
		this.dsname = dsname;
	}

	public void setSamples(Integer samples) {
		this.samples = samples;
	}

	public void setAsid(String asid) {
		this.asid = asid;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public void setInterval(Integer interval) {
		this.interval = interval;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public void setSessionStart(String sessionStart) {
		this.sessionStart = sessionStart;
	}

	public void setSessionEnd(String sessionEnd) {
		this.sessionEnd = sessionEnd;
	}

	public void setSessionDuration(String sessionDuration) {
		this.sessionDuration = sessionDuration;
	}

	public void setSessionDeleteDate(String sessionDeleteDate) {
		this.sessionDeleteDate = sessionDeleteDate;
	}

	/**
	 * The extractor setters cover each flag except cdb2Extractor, which is set by the constructor
	 * or by writing the public field.
	 */
	public void setCicsExtractor(boolean cicsExtractor) {
		this.cicsExtractor = cicsExtractor;
	}

	public void setCicsiExtractor(boolean cicsiExtractor) {
		this.cicsiExtractor = cicsiExtractor;
	}

	public void setImsExtractor(boolean imsExtractor) {
		this.imsExtractor = imsExtractor;
	}

	public void setImsiExtractor(boolean imsiExtractor) {
		this.imsiExtractor = imsiExtractor;
	}

	public void setDb2Extractor(boolean db2Extractor) {
		this.db2Extractor = db2Extractor;
	}

	public void setDb2iExtractor(boolean db2iExtractor) {
		this.db2iExtractor = db2iExtractor;
	}

	public void setDb2vExtractor(boolean db2vExtractor) {
		this.db2vExtractor = db2vExtractor;
	}

	public void setMqseriesExtractor(boolean mqseriesExtractor) {
		this.mqseriesExtractor = mqseriesExtractor;
	}

	public void setJavaExtractor(boolean javaExtractor) {
		this.javaExtractor = javaExtractor;
	}

	public void setNaturalExtractor(boolean naturalExtractor) {
		this.naturalExtractor = naturalExtractor;
	}

	public void setAdabasExtractor(boolean adabasExtractor) {
		this.adabasExtractor = adabasExtractor;
	}

	public void setThresSettings(String thresSettings) {
		this.thresSettings = thresSettings;
	}

	public void setStepsSched(String stepsSched) {
		this.stepsSched = stepsSched;
	}

	public void setStepNum(String stepNum) {
		this.stepNum = stepNum;
	}

	public void setStatusLong(String statusLong) {
		this.statusLong = statusLong;
	}

	public void setStatusShort(String statusShort) {
		this.statusShort = statusShort;
	}

	public void setDeleteFlag(String deleteFlag) {
		this.deleteFlag = deleteFlag;
	}

	public void setReasonCode(Integer reasonCode) {
		this.reasonCode = reasonCode;
	}

	public void setR02Samples(Integer r02Samples) {
		this.r02Samples = r02Samples;
	}

	public void setSessionDateTime(String sessionDateTime) {
		this.sessionDateTime = sessionDateTime;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public void setProcStep(String procStep) {
		this.procStep = procStep;
	}

	/**
	 * selectMstep has no setter in this list; the constructor or a direct write of the field sets
	 * it.
	 */
	public void setProgName(String progName) {
		this.progName = progName;
	}

	public void setItemsSched(String itemsSched) {
		this.itemsSched = itemsSched;
	}

	public void setR02Description(String r02Description) {
		this.r02Description = r02Description;
	}

	public void setFlags3Type(String flags3Type) {
		this.flags3Type = flags3Type;
	}

	public void setStepInfo(String stepInfo) {
		this.stepInfo = stepInfo;
	}

	public void setSchedInfo(String schedInfo) {
		this.schedInfo = schedInfo;
	}

	public void setValidateSystem(String validateSystem) {
		this.validateSystem = validateSystem;
	}

	public void setDb2Type(String db2Type) {
		this.db2Type = db2Type;
	}

	public void setDb2Subsystem(String db2Subsystem) {
		this.db2Subsystem = db2Subsystem;
	}

	public void setDb2Schema(String db2Schema) {
		this.db2Schema = db2Schema;
	}

	public void setDb2Name(String db2Name) {
		this.db2Name = db2Name;
	}

	public void setTriggers(String triggers) {
		this.triggers = triggers;
	}

	public void setTriggeredBy(String triggeredBy) {
		this.triggeredBy = triggeredBy;
	}

	public void setRepeatTimes(String repeatTimes) {
		this.repeatTimes = repeatTimes;
	}

	public void setRepeatBeforeDate(String repeatBeforeDate) {
		this.repeatBeforeDate = repeatBeforeDate;
	}

	/**
	 * Changing this flag affects only this object; its parent and children keep their own values.
	 */
	public void setImportedObservation(boolean importedObservation) {
		this.importedObservation = importedObservation;
	}

	public void setImsSubsystemId(String imsSubsystemId) {
		this.imsSubsystemId = imsSubsystemId;
	}

	public void setImsTranCode(String imsTranCode) {
		this.imsTranCode = imsTranCode;
	}

	public void setImsTxnCode(String imsTxnCode) {
		this.imsTxnCode = imsTxnCode;
	}

	public void setImsProgramName(String imsProgramName) {
		this.imsProgramName = imsProgramName;
	}

	public void setImsUserId(String imsUserId) {
		this.imsUserId = imsUserId;
	}
}
