/*
 * Converts an archived process instance between its in-memory form and XML text rooted at a
 * PROCESS element; the in-memory form is an ArchivedProcInstStruct holding the instance, its
 * definition, its history entries and its unhandled timer events. convertToXML builds a DOM
 * through convertToDom. convertToDom writes the PROCESSINSTANCE subtree, unpacks serialized byte
 * arrays (attachments, data sets, AND-join private data, event data) into readable elements, and
 * appends the definition through ProcessDefinition. convertFromXML walks the same tags, serializes
 * those values back into byte arrays, and merges the events that were split by handled state. It
 * parses the definition separately from the raw string. Failures are logged and surface as coded
 * PrivateDataException instances.
 */
package com.belnonex.iflow.common.server.archiving;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.HistoryEventDataStruct;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.common.server.privatedata.instancepd.AndJoinIPD;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.model.util.WFServerException;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.metamodel.instancedata.ProcessInstancePD;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The ProcessInstance class contains method to convert Process Instance
 * information present ArchivedProcInstStruct in xml format and vice versa.
 * 
 */
public class ProcessInstance {
	/**
	 * Logger shared by all static methods; in this class level 0 carries failure messages and
	 * level 2 traces method entry.
	 */
	private static DebugLog dLog = new DebugLog("ProcessInstance");

	/**
	 * @param api
	 *            Object containing Process related information
	 * @return Process information in string format
	 */
	public static String convertToXML(ArchivedProcInstStruct api) throws PrivateDataException {
		// Only this method guards its entry trace with the TRACE_INF flag; the other methods call
		// prn unconditionally.
		if (DebugLog.TRACE_INF)
			dLog.prn(2, "convertToXML(ArchivedProcInstStruct)");
		try {

			Document doc = DOMUtils.createDocument();
			// convertToDom returns a PROCESS element that is not yet attached, so it must be
			// appended as the document element before the document is turned into a string.
			doc.appendChild(convertToDom(doc, api));
			return DOMUtils.convertDomToString(doc);
		} catch (Exception e) {
			// Any failure is wrapped here with code 10431 and logged at level 0 before being
			// rethrown, including a PrivateDataException already thrown inside convertToDom.
			PrivateDataException sof = new PrivateDataException(10431, e);
			dLog.prn(0, "convertToXML: " + sof.getMessage());
			throw sof;
		}
	}

	/**
	 * Builds the PROCESS element for api without attaching it to doc. Its first child is
	 * PROCESSINSTANCE, which holds attributes, PIPDAS, arrow instances, node instances with their
	 * timers, the event sets, process data and custom fields. Its second child is the element
	 * returned by ProcessDefinition.convertToDom. The definition is consulted for each activity,
	 * because the activity's type decides whether AND-join private data is written. Every failure
	 * becomes PrivateDataException 10431.
	 */
	public static Element convertToDom(Document doc, ArchivedProcInstStruct api) throws PrivateDataException {
		dLog.prn(2, "convertToDom(Document, ArchivedProcInstStruct) ");
		try {
			// The element is created from doc but appended only by the caller; convertToXML
			// performs that step.
			Element process = doc.createElement("PROCESS");

			Element eventsele = null;
			Element handledeventset = null;
			Element unhandledeventset = null;
			Element unhandledtimereventset = null;

			// pis, the history array and the timer array are dereferenced unconditionally, and pds
			// is read once for every activity. A null among them therefore ends the call as
			// PrivateDataException 10431.
			ProcessInstanceStruct pis = api.getProcessInstanceStruct();

			ProcessDefinitionStruct pds = api.getProcessDefinitionStruct();

			// The full history list is later written twice over: entries with isHandled equal to 1
			// go to one set and all others to a second set, so each entry appears exactly once.
			HistoryStruct[] historySet = api.getHistory();

			// The unhandled timer list is filtered twice: once per activity, by producer id equal
			// to the activity instance id, and once for process-level timers, by producer id equal
			// to the process instance id.
			TimedEvent[] unHandledTimerEvents = api.getUnhandledTimerEvents();

			Element pisele = DOMUtils.createChildElement(doc, process, "PROCESSINSTANCE");
			pisele.setAttribute("processInstanceId", String.valueOf(pis.processInstanceId));
			pisele.setAttribute("processDefinitionId", String.valueOf(pis.processDefinitionId));
			pisele.setAttribute("parentId", String.valueOf(pis.parentId));

			// The numeric state is written as a name, and convertFromXML maps it back; for
			// example, state 7 becomes "Running" and reads back as 7. A state outside 0 to 11
			// matches no case, so the state attribute is omitted and the reader leaves the default
			// state.
			switch (pis.state) {
			case 0:
				pisele.setAttribute("state", "Open");
				break;
			case 1:
				pisele.setAttribute("state", "NotRunning");
				break;
			case 2:
				pisele.setAttribute("state", "NotStarted");
				break;
			case 3:
				pisele.setAttribute("state", "Created");
				break;
			case 4:
				pisele.setAttribute("state", "Initialized");
				break;
			case 5:
				pisele.setAttribute("state", "Dormant");
				break;
			case 6:
				pisele.setAttribute("state", "Locked");
				break;
			case 7:
				pisele.setAttribute("state", "Running");
				break;
			case 8:
				pisele.setAttribute("state", "Closed");
				break;
			case 9:
				pisele.setAttribute("state", "Completed");
				break;
			case 10:
				pisele.setAttribute("state", "Error");
				break;
			case 11:
				pisele.setAttribute("state", "Aborted");
			}
			pisele.setAttribute("priority", String.valueOf(pis.priority));

			// PIPDAS carries the instance's descriptive values as child elements with text
			// content. convertFromXML reads them by tag name, so the order of the children does
			// not matter to the reader.
			Element pipdas = DOMUtils.createChildElement(doc, pisele, "PIPDAS");

			DOMUtils.createChildElement(doc, pipdas, "INITIATOR", pis.initiator);
			// createdTime is written as decimal long text and parsed back with Long.parseLong.
			DOMUtils.createChildElement(doc, pipdas, "CREATEDTIME", Long.toString(pis.createdTime));
			DOMUtils.createChildElement(doc, pipdas, "LABEL", pis.label);
			DOMUtils.createChildElement(doc, pipdas, "TITLE", pis.title);
			DOMUtils.createChildElement(doc, pipdas, "DESCRIPTION", pis.description);

			DOMUtils.createChildElement(doc, pipdas, "OWNERS", pis.owners);

			// Attachments are stored as a serialized ProcessInstancePD, and only a non-empty array
			// is deserialized. With an empty array, PRIVATEDATA is written without an
			// ATTACHMENTSET child. A null array would throw here and end as PrivateDataException
			// 10431.
			if (pis.attachments.length > 0) {
				ProcessInstancePD piPD = ProcessInstancePD.convertProcessInstancePDFromByteArray(pis.attachments);
				Element piPDele = DOMUtils.createChildElement(doc, pipdas, "PRIVATEDATA");
				Element nvsele = DOMUtils.createChildElement(doc, piPDele, "ATTACHMENTSET");
				// Each name/value pair becomes one ATTACHMENT element carrying a name, a value and
				// a type label.
				NameValueStruct[] nve = piPD.attachments.getAll();
				for (int i = 0; i < nve.length; i++) {
					Element aele = DOMUtils.createChildElement(doc, nvsele, "ATTACHMENT");
					aele.setAttribute("name", nve[i].name);
					// Type codes map to labels as 0 BOOLEAN, 1 STRING, 2 INTEGER, 3 FLOAT, 4 LONG,
					// 8 BigDecimal and 9 DATE; every value set in this file uses this table, and
					// convertFromXML reverses it. A pair with any other code keeps only its name
					// attribute. String.valueOf turns a null value into the text "null", while the
					// STRING and BigDecimal cases pass the value through unchanged.
					switch (nve[i].ve.type) {
					case 0:
						aele.setAttribute("value", String.valueOf(nve[i].ve.value));
						aele.setAttribute("type", "BOOLEAN");
						break;
					case 1:
						aele.setAttribute("value", nve[i].ve.value);
						aele.setAttribute("type", "STRING");
						break;
					case 2:
						aele.setAttribute("value", String.valueOf(nve[i].ve.value));
						aele.setAttribute("type", "INTEGER");
						break;
					case 3:
						aele.setAttribute("value", String.valueOf(nve[i].ve.value));
						aele.setAttribute("type", "FLOAT");
						break;
					case 4:
						aele.setAttribute("value", String.valueOf(nve[i].ve.value));
						aele.setAttribute("type", "LONG");
						break;
					case 8:
						aele.setAttribute("value", nve[i].ve.value);
						aele.setAttribute("type", "BigDecimal");
						break;
					case 9:
						aele.setAttribute("value", String.valueOf(nve[i].ve.value));
						aele.setAttribute("type", "DATE");
						break;
					}
				}
			} else {
				DOMUtils.createChildElement(doc, pipdas, "PRIVATEDATA");
			}

			// To handle ArrowInstanceStruct class instances

			Element arrowinstset = DOMUtils.createChildElement(doc, pisele, "ARROWINSTSET");

			// Each arrow instance becomes an ARROWINST element. Its ids and state are attributes,
			// and its endpoint activity instance ids and label sit under AIPDAS. The arrow's
			// process instance id is not written; convertFromXML takes it from the enclosing
			// PROCESSINSTANCE.
			for (int k = 0; k < pis.arrows.length; k++) {
				Element arisele = DOMUtils.createChildElement(doc, arrowinstset, "ARROWINST");
				arisele.setAttribute("arrowInstanceId", String.valueOf(pis.arrows[k].arrowInstanceId));
				arisele.setAttribute("arrowDefinitionId", String.valueOf(pis.arrows[k].arrowDefinitionId));
				// Unlike process and activity states, the arrow state is written as its number and
				// parsed back with Integer.parseInt.
				arisele.setAttribute("state", String.valueOf(pis.arrows[k].state));
				Element aripdas = DOMUtils.createChildElement(doc, arisele, "AIPDAS");
				DOMUtils.createChildElement(doc, aripdas, "SRCACTIVITYINSTANCEID",
						Long.toString(pis.arrows[k].srcActivityInstanceId));
				DOMUtils.createChildElement(doc, aripdas, "TARGETACTIVITYINSTANCEID",
						Long.toString(pis.arrows[k].targetActivityInstanceId));
				DOMUtils.createChildElement(doc, aripdas, "LABEL", pis.arrows[k].label);
			}

			// To handle ActivityInstanceStruct arrays

			Element nodeinstset = DOMUtils.createChildElement(doc, pisele, "NODEINSTSET");

			// There is one NODEINST per activity instance. nodeDefinitionId holds the activity
			// definition id, which is also the key used below to find the activity's definition.
			for (int i = 0; i < pis.activities.length; i++) {
				Element ni = DOMUtils.createChildElement(doc, nodeinstset, "NODEINST");
				ni.setAttribute("activityInstanceId", String.valueOf(pis.activities[i].getActivityInstanceId()));
				ni.setAttribute("nodeDefinitionId", String.valueOf(pis.activities[i].getActivityDefinitionId()));
				ni.setAttribute("subProcessInstanceId", String.valueOf(pis.activities[i].getSubProcessInstanceId()));

				// A null sub-process URI is written as an empty attribute, so the attribute is
				// present on every node.
				if (pis.activities[i].getSubProcessInstanceURI() != null) {
					ni.setAttribute("subProcessInstanceURI", pis.activities[i].getSubProcessInstanceURI());
				} else {

					ni.setAttribute("subProcessInstanceURI", "");
				}

				// Activity states use their own table, from 0 Initial to 10 Error; for example, 4
				// is written as WaitingOnSubProcess. A value outside that range leaves the state
				// attribute off.
				switch (pis.activities[i].getState()) {
				case 0:
					ni.setAttribute("state", "Initial");
					break;
				case 1:
					ni.setAttribute("state", "Ready");
					break;
				case 2:
					ni.setAttribute("state", "Disabled");
					break;
				case 3:
					ni.setAttribute("state", "Running");
					break;
				case 4:
					ni.setAttribute("state", "WaitingOnSubProcess");
					break;
				case 5:
					ni.setAttribute("state", "Closed");
					break;
				case 6:
					ni.setAttribute("state", "Aborted");
					break;
				case 7:
					ni.setAttribute("state", "Completed");
					break;
				case 8:
					ni.setAttribute("state", "LastWorkItemCompleted");
					break;
				case 9:
					ni.setAttribute("state", "LastWorkItemAborted");
					break;
				case 10:
					ni.setAttribute("state", "Error");
					break;
				}
				// The due date is written only when it is positive. Zero or negative values are
				// left out and stay at the struct default on reading.
				if (pis.activities[i].getDueDateExpirationTime() > 0) {
					DOMUtils.createChildElement(doc, ni, "DUEDATETIMEINMILLIS",
							Long.toString(pis.activities[i].getDueDateExpirationTime()));
				}
				// Activity attachments are a serialized NameValueSet. Unlike the process
				// attachments, an empty array still produces an empty ATTACHMENTSET element.
				if (pis.activities[i].getAttachments().length > 0) {

					NameValueSet ainvs = NameValueSet.convertNameValueSetFromByteArray(pis.activities[i]
							.getAttachments());
					Element anvsele = DOMUtils.createChildElement(doc, ni, "ATTACHMENTSET");
					NameValueStruct[] anve = ainvs.getAll();

					for (int l = 0; l < anve.length; l++) {
						Element afleele = DOMUtils.createChildElement(doc, anvsele, "ATTACHMENT");
						afleele.setAttribute("name", anve[l].name);
						switch (anve[l].ve.type) {
						case 0:
							afleele.setAttribute("value", String.valueOf(anve[l].ve.value));
							afleele.setAttribute("type", "BOOLEAN");
							break;
						case 1:
							afleele.setAttribute("value", anve[l].ve.value);
							afleele.setAttribute("type", "STRING");
							break;
						case 2:
							afleele.setAttribute("value", String.valueOf(anve[l].ve.value));
							afleele.setAttribute("type", "INTEGER");
							break;
						case 3:
							afleele.setAttribute("value", String.valueOf(anve[l].ve.value));
							afleele.setAttribute("type", "FLOAT");
							break;
						case 4:
							afleele.setAttribute("value", String.valueOf(anve[l].ve.value));
							afleele.setAttribute("type", "LONG");
							break;
						case 8:
							afleele.setAttribute("value", anve[l].ve.value);
							afleele.setAttribute("type", "BigDecimal");
							break;
						case 9:
							afleele.setAttribute("value", String.valueOf(anve[l].ve.value));
							afleele.setAttribute("type", "DATE");
							break;
						}
					}
				} else {

					DOMUtils.createChildElement(doc, ni, "ATTACHMENTSET");

				}

				// To handle the private data

				Element privdata = DOMUtils.createChildElement(doc, ni, "PRIVATEDATA");

				// Finds the activity's definition by id in pds. The loop does not stop at a match,
				// so if ids repeat, the last match wins. Precondition: every activity's definition
				// id appears in pds.activityDefinitions. Otherwise ads stays null, the type check
				// below throws, and the whole conversion ends as PrivateDataException 10431.
				ActivityDefinitionStruct ads = null;
				for (int k = 0; k < pds.activityDefinitions.length; k++) {
					if (pis.activities[i].getActivityDefinitionId() == pds.activityDefinitions[k].activityDefinitionId) {
						ads = pds.activityDefinitions[k];
					}
				}

				// AND-join activities keep the handled arrow instances as private data
				if (ads.activityTypeId == 4L) {

					Element ajPDele = null;
					// AND-join private data is stored as UTF-8 XML text for an AndJoinIPD, and an
					// empty array yields an empty ANDJOINIPD element. Other activity types get an
					// empty PRIVATEDATA element, and their private data is not written.
					if (pis.activities[i].getPrivateData().length > 0) {
						AndJoinIPD ajipd = null;
						try {
							// A parse failure is reported as code 10203 here, and the outer catch
							// then wraps it again as 10431.
							ajipd = (AndJoinIPD) AndJoinIPD.convertFromXML(new String(pis.activities[i].getPrivateData(),
									"UTF-8"));
						} catch (Exception e) {
							PrivateDataException sof = new PrivateDataException(10203, e);
							dLog.prn(0, "convertToXML: " + sof.getMessage());
							throw sof;
						}
						ajPDele = DOMUtils.createChildElement(doc, privdata, "ANDJOINIPD");
						// Each handled arrow id becomes one HANDLEDARROWINSTANCES element. Its
						// text comes from the stored object's toString, and convertFromXML parses
						// it back as a Long.
						Enumeration sElements = (ajipd.arrowsHandled).elements();
						while (sElements.hasMoreElements()) {
							Element haiele = DOMUtils.createChildElement(doc, ajPDele, "HANDLEDARROWINSTANCES");
							haiele.setAttribute("arrowid", sElements.nextElement().toString());
						}
					} else {

						ajPDele = DOMUtils.createChildElement(doc, privdata, "ANDJOINIPD");
					}
				}

				// NODEINSTANCEDATA keeps the data set's instance id as an attribute and its
				// serialized NameValueSet value as DATAELEMENT children under DATASET. An empty
				// value still writes an empty DATASET.
				Element dsisele = DOMUtils.createChildElement(doc, ni, "NODEINSTANCEDATA");
				dsisele.setAttribute("instanceId", String.valueOf(pis.activities[i].getDataSet().instanceId));

				Element vele = null;
				if (pis.activities[i].getDataSet().value.length > 0) {
					NameValueSet vnvs = NameValueSet
							.convertNameValueSetFromByteArray(pis.activities[i].getDataSet().value);
					vele = DOMUtils.createChildElement(doc, dsisele, "DATASET");
					NameValueStruct[] vnve = vnvs.getAll();

					for (int l = 0; l < vnve.length; l++) {
						Element vnvele = DOMUtils.createChildElement(doc, vele, "DATAELEMENT");
						vnvele.setAttribute("name", vnve[l].name);
						switch (vnve[l].ve.type) {

						case 0:
							vnvele.setAttribute("value", String.valueOf(vnve[l].ve.value));
							vnvele.setAttribute("type", "BOOLEAN");
							break;
						case 1:
							vnvele.setAttribute("value", vnve[l].ve.value);
							vnvele.setAttribute("type", "STRING");
							break;
						case 2:
							vnvele.setAttribute("value", String.valueOf(vnve[l].ve.value));
							vnvele.setAttribute("type", "INTEGER");
							break;
						case 3:
							vnvele.setAttribute("value", String.valueOf(vnve[l].ve.value));
							vnvele.setAttribute("type", "FLOAT");
							break;
						case 4:
							vnvele.setAttribute("value", String.valueOf(vnve[l].ve.value));
							vnvele.setAttribute("type", "LONG");
							break;
						case 8:
							vnvele.setAttribute("value", vnve[l].ve.value);
							vnvele.setAttribute("type", "BigDecimal");
							break;
						case 9:
							vnvele.setAttribute("value", String.valueOf(vnve[l].ve.value));
							vnvele.setAttribute("type", "DATE");
							break;
						}

					}

				} else {

					vele = DOMUtils.createChildElement(doc, dsisele, "DATASET");

				}

				// Each activity custom field becomes a FIELDVALUESTRUCT element directly under
				// NODEINST. The pair's name goes into fieldName rather than name.
				for (int l = 0; l < pis.activities[i].getCustomFields().length; l++) {

					Element fvsele = DOMUtils.createChildElement(doc, ni, "FIELDVALUESTRUCT");
					fvsele.setAttribute("fieldName", pis.activities[i].getCustomFields()[l].name);
					switch (pis.activities[i].getCustomFields()[l].ve.type) {

					case 0:
						fvsele.setAttribute("value", String.valueOf(pis.activities[i].getCustomFields()[l].ve.value));
						fvsele.setAttribute("type", "BOOLEAN");
						break;
					case 1:
						fvsele.setAttribute("value", pis.activities[i].getCustomFields()[l].ve.value);
						fvsele.setAttribute("type", "STRING");
						break;
					case 2:
						fvsele.setAttribute("value", String.valueOf(pis.activities[i].getCustomFields()[l].ve.value));
						fvsele.setAttribute("type", "INTEGER");
						break;
					case 3:
						fvsele.setAttribute("value", String.valueOf(pis.activities[i].getCustomFields()[l].ve.value));
						fvsele.setAttribute("type", "FLOAT");
						break;
					case 4:
						fvsele.setAttribute("value", String.valueOf(pis.activities[i].getCustomFields()[l].ve.value));
						fvsele.setAttribute("type", "LONG");
						break;
					case 8:
						fvsele.setAttribute("value", pis.activities[i].getCustomFields()[l].ve.value);
						fvsele.setAttribute("type", "BigDecimal");
						break;
					case 9:
						fvsele.setAttribute("value", String.valueOf(pis.activities[i].getCustomFields()[l].ve.value));
						fvsele.setAttribute("type", "DATE");
						break;
					}

				}

				Element activitytimer = null;
				// ACTIVITYTIMERSET is always written, possibly empty, so convertFromXML always
				// sets a timer array on the activity.
				Element activitytimerset = DOMUtils.createChildElement(doc, ni, "ACTIVITYTIMERSET");

				for (int g = 0; g < unHandledTimerEvents.length; g++) {
					TimedEvent tEvt = unHandledTimerEvents[g];
					// Only timer events of this process instance whose producer is this activity
					// instance are written under the node. convertFromXML reads them back into the
					// activity's timers and into the unhandled timer event list.
					if (tEvt.processInstanceId == pis.processInstanceId
							&& tEvt.producerId == pis.activities[i].getActivityInstanceId()) {
						activitytimer = DOMUtils.createChildElement(doc, activitytimerset, "ACTIVITYTIMER");
						Element espdas = DOMUtils.createChildElement(doc, activitytimer, "ESPDAS");
						DOMUtils.createChildElement(doc, espdas, "REALTIMEINMILLIS",
								Long.toString(tEvt.realTimeInMillis));
						DOMUtils.createChildElement(doc, espdas, "DELTATIMEINMILLIS",
								Long.toString(tEvt.deltaTimeInMillis));
						DOMUtils.createChildElement(doc, espdas, "TIMERTYPEID", Long.toString(tEvt.timerTypeId));
						DOMUtils.createChildElement(doc, espdas, "TIMERINSTANCEID",
								Long.toString(tEvt.timerInstanceId));
						DOMUtils.createChildElement(doc, espdas, "TIMERDEFINITIONID",
								Long.toString(tEvt.timerDefinitionId));
						DOMUtils.createChildElement(doc, espdas, "EVENTTYPE", tEvt.eventType);
						DOMUtils.createChildElement(doc, espdas, "EVENTCODE", Integer.toString(tEvt.eventCode));
						DOMUtils.createChildElement(doc, espdas, "TIMESTAMP", Long.toString(tEvt.timestamp));
						DOMUtils.createChildElement(doc, espdas, "RESPONSIBLE", tEvt.responsible);
						DOMUtils.createChildElement(doc, espdas, "ISHANDLED", Integer.toString(tEvt.isHandled));
						// A null producer or consumer type is written as an empty element. A
						// non-null type uses the enum's toString, which convertFromXML reads back
						// with DbObjectTypeEnum.createFromString.
						String pcproducerType = "";
						DbObjectTypeEnum dbote = tEvt.producerType;
						if (dbote != null) {

							pcproducerType = dbote.toString();
						}
						DOMUtils.createChildElement(doc, espdas, "PRODUCERTYPE", pcproducerType);
						DOMUtils.createChildElement(doc, espdas, "PRODUCERID", Long.toString(tEvt.producerId));
						String pcConsumerType = "";
						DbObjectTypeEnum cdbote = tEvt.consumerType;
						if (cdbote != null) {
							pcConsumerType = cdbote.toString();
						}
						DOMUtils.createChildElement(doc, espdas, "CONSUMERTYPE", pcConsumerType);
						DOMUtils.createChildElement(doc, espdas, "CONSUMERID", Long.toString(tEvt.consumerId));
						DOMUtils.createChildElement(doc, espdas, "PROCESSINSTANCEID",
								Long.toString(tEvt.processInstanceId));
					}
				}
			}

			// EVENTS holds three sets: history entries with isHandled equal to 1, all other
			// history entries, and process-level unhandled timer events. convertFromXML merges the
			// first two sets back into one sorted array.
			eventsele = DOMUtils.createChildElement(doc, pisele, "EVENTS");
			handledeventset = DOMUtils.createChildElement(doc, eventsele, "HANDLEDWFEVENTSET");
			for (int i = 0; i < historySet.length; i++) {
				// Only the exact value 1 counts as handled; 0, 2 or any other value goes to
				// UNHANDLEDWFEVENTSET instead.
				if (historySet[i].isHandled == 1) {
					Element event = DOMUtils.createChildElement(doc, handledeventset, "EVENT");
					event.setAttribute("historyId", Long.toString(historySet[i].historyId));
					Element espdas = DOMUtils.createChildElement(doc, event, "ESPDAS");
					DOMUtils.createChildElement(doc, espdas, "EVENTTYPE", historySet[i].eventType);
					DOMUtils.createChildElement(doc, espdas, "EVENTCODE", Integer.toString(historySet[i].eventCode));
					// EVENTDATA is placed between EVENTCODE and TIMESTAMP. Its content is the
					// deserialized HistoryEventDataStruct rather than raw bytes, and any exception
					// from building it ends the conversion with code 10431.
					appendEventDataElement(historySet[i], doc, espdas);
					DOMUtils.createChildElement(doc, espdas, "TIMESTAMP", Long.toString(historySet[i].timestamp));
					DOMUtils.createChildElement(doc, espdas, "RESPONSIBLE", historySet[i].responsible);
					DOMUtils.createChildElement(doc, espdas, "ISHANDLED", new Integer(historySet[i].isHandled)
							.toString());
					String pcProducerType = "";
					DbObjectTypeEnum dbote = historySet[i].producerType;
					if (dbote != null) {
						pcProducerType = dbote.toString();
					}
					DOMUtils.createChildElement(doc, espdas, "PRODUCERTYPE", pcProducerType);
					DOMUtils.createChildElement(doc, espdas, "PRODUCERID", Long.toString(historySet[i].producerId));
					String pcConsumnerType = "";
					DbObjectTypeEnum cdbote = historySet[i].consumerType;
					if (cdbote != null) {
						pcConsumnerType = cdbote.toString();
					}
					DOMUtils.createChildElement(doc, espdas, "CONSUMERTYPE", pcConsumnerType);
					DOMUtils.createChildElement(doc, espdas, "CONSUMERID", Long.toString(historySet[i].consumerId));
					DOMUtils.createChildElement(doc, espdas, "PROCESSINSTANCEID",
							Long.toString(historySet[i].processInstanceId));
				}
			}
			// Unhandled entries carry the same field list as handled ones, including ISHANDLED, so
			// their exact isHandled value survives the round trip.
			unhandledeventset = DOMUtils.createChildElement(doc, eventsele, "UNHANDLEDWFEVENTSET");
			for (int i = 0; i < historySet.length; i++) {
				if (historySet[i].isHandled != 1) {
					Element event = DOMUtils.createChildElement(doc, unhandledeventset, "EVENT");
					event.setAttribute("historyId", String.valueOf(historySet[i].historyId));
					Element espdas = DOMUtils.createChildElement(doc, event, "ESPDAS");
					DOMUtils.createChildElement(doc, espdas, "EVENTTYPE", historySet[i].eventType);
					DOMUtils.createChildElement(doc, espdas, "EVENTCODE", String.valueOf(historySet[i].eventCode));
					appendEventDataElement(historySet[i], doc, espdas);
					DOMUtils.createChildElement(doc, espdas, "TIMESTAMP", String.valueOf(historySet[i].timestamp));
					DOMUtils.createChildElement(doc, espdas, "RESPONSIBLE", historySet[i].responsible);
					DOMUtils.createChildElement(doc, espdas, "ISHANDLED", String.valueOf(historySet[i].isHandled));
					String pcProducerType = "";
					DbObjectTypeEnum dbote = historySet[i].producerType;
					if (dbote != null) {
						pcProducerType = dbote.toString();
					}
					DOMUtils.createChildElement(doc, espdas, "PRODUCERTYPE", pcProducerType);
					DOMUtils.createChildElement(doc, espdas, "PRODUCERID", Long.toString(historySet[i].producerId));
					String pcConsumerType = "";
					DbObjectTypeEnum cdbote = historySet[i].consumerType;
					if (cdbote != null) {
						pcConsumerType = cdbote.toString();
					}
					DOMUtils.createChildElement(doc, espdas, "CONSUMERTYPE", pcConsumerType);
					DOMUtils.createChildElement(doc, espdas, "CONSUMERID", Long.toString(historySet[i].consumerId));
					DOMUtils.createChildElement(doc, espdas, "PROCESSINSTANCEID",
							Long.toString(historySet[i].processInstanceId));
				}
			}
			// Process-level timers are the unhandled timer events of this instance whose producer
			// id equals the process instance id. Together with the per-activity filter above, a
			// timer of this instance is written only when its producer is the process or one of
			// its activities; any other timer in the list is not written.
			unhandledtimereventset = DOMUtils.createChildElement(doc, eventsele, "UNHANDLEDTIMEREVENTSET");
			for (int k = 0; k < unHandledTimerEvents.length; k++) {
				TimedEvent tEvt = unHandledTimerEvents[k];
				if (tEvt.processInstanceId == pis.processInstanceId && tEvt.producerId == pis.processInstanceId) {
					Element event = DOMUtils.createChildElement(doc, unhandledtimereventset, "EVENT");
					Element espdas = DOMUtils.createChildElement(doc, event, "ESPDAS");
					DOMUtils.createChildElement(doc, espdas, "REALTIMEINMILLIS", Long.toString(tEvt.realTimeInMillis));
					DOMUtils.createChildElement(doc, espdas, "DELTATIMEINMILLIS", Long.toString(tEvt.deltaTimeInMillis));
					DOMUtils.createChildElement(doc, espdas, "TIMERTYPEID", Long.toString(tEvt.timerTypeId));
					DOMUtils.createChildElement(doc, espdas, "TIMERINSTANCEID", Long.toString(tEvt.timerInstanceId));
					DOMUtils.createChildElement(doc, espdas, "TIMERDEFINITIONID", Long.toString(tEvt.timerDefinitionId));
					DOMUtils.createChildElement(doc, espdas, "EVENTTYPE", tEvt.eventType);
					DOMUtils.createChildElement(doc, espdas, "EVENTCODE", Integer.toString(tEvt.eventCode));
					DOMUtils.createChildElement(doc, espdas, "TIMESTAMP", Long.toString(tEvt.timestamp));
					DOMUtils.createChildElement(doc, espdas, "RESPONSIBLE", tEvt.responsible);
					DOMUtils.createChildElement(doc, espdas, "ISHANDLED", Integer.toString(tEvt.isHandled));
					String pcProducerType = "";
					DbObjectTypeEnum dbote = tEvt.producerType;
					if (dbote != null) {
						pcProducerType = dbote.toString();
					}
					DOMUtils.createChildElement(doc, espdas, "PRODUCERTYPE", pcProducerType);
					DOMUtils.createChildElement(doc, espdas, "PRODUCERID", Long.toString(tEvt.producerId));
					String pcConsumerType = "";
					DbObjectTypeEnum cdbote = tEvt.consumerType;
					if (cdbote != null) {
						pcConsumerType = cdbote.toString();
					}
					DOMUtils.createChildElement(doc, espdas, "CONSUMERTYPE", pcConsumerType);
					DOMUtils.createChildElement(doc, espdas, "CONSUMERID", Long.toString(tEvt.consumerId));
					DOMUtils
							.createChildElement(doc, espdas, "PROCESSINSTANCEID", Long.toString(tEvt.processInstanceId));
				}
			}

			// The process data set mirrors NODEINSTANCEDATA: an instanceId attribute, a DATASET
			// with DATAELEMENT children, and an empty DATASET when the serialized value is empty.
			Element dsiele = DOMUtils.createChildElement(doc, pisele, "PROCESSINSTANCEDATA");
			dsiele.setAttribute("instanceId", String.valueOf(pis.dataSet.instanceId));
			Element vele = null;
			if (pis.dataSet.value.length > 0) {
				NameValueSet vnvs = NameValueSet.convertNameValueSetFromByteArray(pis.dataSet.value);
				vele = DOMUtils.createChildElement(doc, dsiele, "DATASET");

				NameValueStruct[] vnve = vnvs.getAll();
				for (int l = 0; l < vnve.length; l++) {
					Element vnvele = DOMUtils.createChildElement(doc, vele, "DATAELEMENT");
					vnvele.setAttribute("name", vnve[l].name);
					switch (vnve[l].ve.type) {
					case 0:
						vnvele.setAttribute("value", String.valueOf(vnve[l].ve.value));
						vnvele.setAttribute("type", "BOOLEAN");
						break;
					case 1:
						vnvele.setAttribute("value", vnve[l].ve.value);
						vnvele.setAttribute("type", "STRING");
						break;
					case 2:
						vnvele.setAttribute("value", String.valueOf(vnve[l].ve.value));
						vnvele.setAttribute("type", "INTEGER");
						break;
					case 3:
						vnvele.setAttribute("value", String.valueOf(vnve[l].ve.value));
						vnvele.setAttribute("type", "FLOAT");
						break;
					case 4:
						vnvele.setAttribute("value", String.valueOf(vnve[l].ve.value));
						vnvele.setAttribute("type", "LONG");
						break;
					case 8:
						vnvele.setAttribute("value", vnve[l].ve.value);
						vnvele.setAttribute("type", "BigDecimal");
						break;
					case 9:
						vnvele.setAttribute("value", String.valueOf(vnve[l].ve.value));
						vnvele.setAttribute("type", "DATE");
						break;
					}
				}
			} else {
				vele = DOMUtils.createChildElement(doc, dsiele, "DATASET");
			}

			// Process custom fields are written directly under PROCESSINSTANCE. Values are written
			// as stored for every type except DATE, which goes through String.valueOf; the type
			// labels follow the shared table.
			for (int l = 0; l < pis.customFields.length; l++) {
				Element fvele = DOMUtils.createChildElement(doc, pisele, "FIELDVALUESTRUCT");
				fvele.setAttribute("fieldName", pis.customFields[l].name);
				switch (pis.customFields[l].ve.type) {
				case 0:
					fvele.setAttribute("value", pis.customFields[l].ve.value);
					fvele.setAttribute("type", "BOOLEAN");
					break;
				case 1:
					fvele.setAttribute("value", pis.customFields[l].ve.value);
					fvele.setAttribute("type", "STRING");
					break;
				case 2:
					fvele.setAttribute("value", pis.customFields[l].ve.value);
					fvele.setAttribute("type", "INTEGER");
					break;
				case 3:
					fvele.setAttribute("value", pis.customFields[l].ve.value);
					fvele.setAttribute("type", "FLOAT");
					break;
				case 4:
					fvele.setAttribute("value", pis.customFields[l].ve.value);
					fvele.setAttribute("type", "LONG");
					break;
				case 8:
					fvele.setAttribute("value", pis.customFields[l].ve.value);
					fvele.setAttribute("type", "BigDecimal");
					break;
				case 9:
					fvele.setAttribute("value", String.valueOf(pis.customFields[l].ve.value));
					fvele.setAttribute("type", "DATE");
					break;
				}
			}
			// The definition is appended after PROCESSINSTANCE. convertFromXML relies on this
			// position when it cuts the definition out of the raw text, from "<PROCESSDEFINITION"
			// up to "</PROCESS>".
			Element processdef = ProcessDefinition.convertToDom(doc, pds);
			process.appendChild(processdef);
			return process;

		} catch (Exception e) {
			PrivateDataException sof = new PrivateDataException(10431, e);
			dLog.prn(0, "convertToXML: " + sof.getMessage());
			throw sof;
		}
	}

	/**
	 * @param xmlString
	 *            representing the proces instance information
	 * @return ArchivedProcInstStruct object containing Process related
	 *         information
	 * 
	 */
	public static ArchivedProcInstStruct convertFromXML(String xmlString) throws PrivateDataException {
		// Parsing uses two paths over the input. The definition is parsed from a substring of the
		// raw text, while the instance part is walked in the DOM. Values that convertToDom
		// expanded into readable XML are serialized back into the byte arrays the structs expect.
		// Any failure, including the coded exceptions thrown inside, ends as PrivateDataException
		// 10218.
		dLog.prn(2, "convertFromXML(xmlString)");
		try {
			String newXmlString = "";
			Element root = null;
			Element ele = null;
			Element ele2 = null;
			Element fele = null;
			Element iele = null;
			NameValueStruct nvele = null;
			Element diele = null;
			Element pipdasele = null;
			Element nisele = null;
			Element arsele = null;
			Element aele = null;
			Element nveele = null;
			Element arpdasele = null;
			Element aripdasele = null;
			Element pdele = null;
			Element hele = null;
			Element activitytimerele = null;
			Element acttimerele = null;
			Element espdasele = null;
			Element eventsele = null;
			Element eventele = null;
			Element handledeventsetele = null;
			Element unhandledeventsetele = null;
			Element unhandledtimereventsetele = null;

			DataSetInstanceStruct pdsInstStruct = null;
			DataSetInstanceStruct dsInstStruct = null;
			NameValueSet invs = null;
			NameValueStruct nvs = null;

			Enumeration subele = null;
			Enumeration mainrootenum = null;
			Enumeration sElements = null;
			Enumeration pipdasenum = null;
			Enumeration nisenum = null;

			Enumeration unhandledtimereventsetenum = null;
			Enumeration unhandledeventsetenum = null;
			Enumeration eventenum = null;
			Enumeration handledeventsetenum = null;
			Enumeration eventsenum = null;
			Enumeration aenum = null;
			Enumeration nveenum = null;
			Enumeration fenum = null;
			Enumeration ienum = null;
			Enumeration dvenum = null;
			Enumeration pdenum = null;
			Enumeration henum = null;
			Enumeration activitytimersetenum = null;
			Enumeration activitytimerenum = null;
			Enumeration espdasenum = null;
			Enumeration arsenum = null;
			Enumeration arpdasenum = null;
			Enumeration aripdasenum = null;
			Enumeration dienum = null;

			Element mainroot = DOMUtils.convertStringToDom(xmlString);

			// pis starts with struct defaults, and fields absent from the XML keep them. Its
			// arrays are assigned only if a PROCESSINSTANCE child exists.
			ProcessInstanceStruct pis = new ProcessInstanceStruct();
			ProcessDefinitionStruct pds = null;
			// These vectors collect items across the whole walk and become arrays at the end. They
			// are not reset per PROCESSINSTANCE, so the format expects a single such child.
			Vector arrInstVect = new Vector();
			Vector actInstVect = new Vector();
			NameValueStruct fvs = null;
			Vector fvsVect = new Vector();
			Vector historyWFEventVect = new Vector();
			HistoryStruct historyStruct = null;
			Vector actFvsVect = null;
			Vector unHandledTimerEventVect = new Vector();
			TimedEvent timedEvt = null;
			Vector timerInstanceStructVect = new Vector();
			Vector actTimerInstanceStructVect = null;
			ArrowInstanceStruct[] arrInstArray = null;
			ActivityInstanceStruct[] actInstArray = null;
			NameValueStruct[] fvsArray = null;
			NameValueStruct[] actFvsArray = null;
			new ProcessDefinition();

			// The definition is located by a case-sensitive text search rather than through the
			// DOM. The substring runs from the first "<PROCESSDEFINITION" to the first
			// "</PROCESS>"; tags such as "</PROCESSINSTANCE>" do not match, because the next
			// character is not '>'. Without a definition, pds stays null and is passed on as null.
			// If "</PROCESS>" is absent, substring throws and the call fails with 10218.
			int index = xmlString.indexOf("<PROCESSDEFINITION");
			if (index != -1) {
				newXmlString = xmlString.substring(index, xmlString.indexOf("</PROCESS>"));
				try {
					// A definition parse failure gets code 10212, which the outer catch wraps
					// again as 10218.
					pds = ProcessDefinition.convertFromXML(newXmlString);
				} catch (Exception e) {
					PrivateDataException sof = new PrivateDataException(10212, e);
					dLog.prn(0, "convertFromXML: " + sof.getMessage());
					throw sof;
				}
			}

			// The root tag is compared case-insensitively, as are all tags below. Any other root
			// raises 10218 naming that tag.
			if (mainroot.getTagName().equalsIgnoreCase("PROCESS")) {
				mainrootenum = DOMUtils.getChildElements(mainroot);
				while (mainrootenum.hasMoreElements()) {
					root = (Element) mainrootenum.nextElement();

					if ((root.getTagName() != null) && (root.getTagName().equalsIgnoreCase("PROCESSINSTANCE"))) {

						// The instance attributes are read before the children, so
						// processInstanceId is already set when arrows and activities copy it. A
						// missing attribute comes back from getAttribute as an empty string, so
						// new Long throws NumberFormatException and the call ends in 10218.
						pis.processInstanceId = new Long(root.getAttribute("processInstanceId"));

						pis.processDefinitionId = new Long(root.getAttribute("processDefinitionId"));

						pis.parentId = new Long(root.getAttribute("parentId"));

						// Reverses the process state table of convertToDom; for example, "Dormant"
						// sets 5. The comparisons are case-sensitive, and an unknown or missing
						// name leaves pis.state at its default.
						if (root.getAttribute("state").equals("Open")) {
							pis.state = 0;
						}
						if (root.getAttribute("state").equals("NotRunning")) {
							pis.state = 1;
						}
						if (root.getAttribute("state").equals("NotStarted")) {
							pis.state = 2;
						}
						if (root.getAttribute("state").equals("Created")) {
							pis.state = 3;
						}
						if (root.getAttribute("state").equals("Initialized")) {
							pis.state = 4;
						}
						if (root.getAttribute("state").equals("Dormant")) {
							pis.state = 5;
						}
						if (root.getAttribute("state").equals("Locked")) {
							pis.state = 6;
						}
						if (root.getAttribute("state").equals("Running")) {
							pis.state = 7;
						}
						if (root.getAttribute("state").equals("Closed")) {
							pis.state = 8;
						}
						if (root.getAttribute("state").equals("Completed")) {
							pis.state = 9;
						}
						if (root.getAttribute("state").equals("Error")) {
							pis.state = 10;
						}
						if (root.getAttribute("state").equals("Aborted")) {
							pis.state = 11;
						}

						pis.priority = new Integer(root.getAttribute("priority"));

						// Children of PROCESSINSTANCE are dispatched by tag name in one loop. Each
						// if is tested independently, so sibling order does not matter and unknown
						// tags are ignored.
						sElements = DOMUtils.getChildElements(root);
						while (sElements.hasMoreElements()) {
							ele = (Element) sElements.nextElement();
							if (ele.getTagName() != null) {
								if ((ele.getTagName()).equalsIgnoreCase("PIPDAS")) {

									pipdasenum = DOMUtils.getChildElements(ele);
									while (pipdasenum.hasMoreElements()) {
										pipdasele = (Element) pipdasenum.nextElement();
										if (pipdasele.getTagName() != null) {
											if ((pipdasele.getTagName()).equalsIgnoreCase("INITIATOR")) {
												pis.initiator = DOMUtils.textValueOf(pipdasele, true);
											}
											if ((pipdasele.getTagName()).equalsIgnoreCase("CREATEDTIME")) {
												pis.createdTime = Long.parseLong(DOMUtils.textValueOf(pipdasele, true));
											}
											if ((pipdasele.getTagName()).equalsIgnoreCase("LABEL")) {
												pis.label = DOMUtils.textValueOf(pipdasele, true);
											}
											if ((pipdasele.getTagName()).equalsIgnoreCase("TITLE")) {
												pis.title = DOMUtils.textValueOf(pipdasele, true);
											}
											if ((pipdasele.getTagName()).equalsIgnoreCase("DESCRIPTION")) {
												pis.description = DOMUtils.textValueOf(pipdasele, true);
											}
											if ((pipdasele.getTagName()).equalsIgnoreCase("OWNERS")) {
												pis.owners = DOMUtils.textValueOf(pipdasele, true);
											}
											// PRIVATEDATA always produces an attachments byte
											// array from a fresh ProcessInstancePD, even without
											// an ATTACHMENTSET child. In that case the PD keeps
											// whatever attachments its constructor sets.
											if ((pipdasele.getTagName()).equalsIgnoreCase("PRIVATEDATA")) {

												ProcessInstancePD pipd = new ProcessInstancePD();
												aenum = DOMUtils.getChildElements(pipdasele);
												while (aenum.hasMoreElements()) {
													aele = (Element) aenum.nextElement();
													if ((aele.getTagName() != null)
															&& (aele.getTagName().equalsIgnoreCase("ATTACHMENTSET"))) {
														NameValueSet nvs1 = null;
														nvs1 = new NameValueSet();
														nveenum = DOMUtils.getChildElements(aele);
														while (nveenum.hasMoreElements()) {
															nveele = (Element) nveenum.nextElement();
															if ((nveele.getTagName() != null)
																	&& (nveele.getTagName()
																			.equalsIgnoreCase("ATTACHMENT"))) {
																nvs = new NameValueStruct();
																nvs.name = nveele.getAttribute("name");

																// Type labels are matched case-sensitively against
																// the shared table, and the value is always kept as
																// text. A label that matches none leaves the pair's
																// type at its default and its value unset.
																if (nveele.getAttribute("type").equals("STRING")) {
																	nvs.ve.value = nveele.getAttribute("value");
																	nvs.ve.type = 1;
																}
																if (nveele.getAttribute("type").equals("INTEGER")) {
																	nvs.ve.value = nveele.getAttribute("value");
																	nvs.ve.type = 2;
																}
																if (nveele.getAttribute("type").equals("FLOAT")) {
																	nvs.ve.value = nveele.getAttribute("value");
																	nvs.ve.type = 3;
																}
																if (nveele.getAttribute("type").equals("LONG")) {
																	nvs.ve.value = nveele.getAttribute("value");
																	nvs.ve.type = 4;
																}
																if (nveele.getAttribute("type").equals("BOOLEAN")) {
																	nvs.ve.value = nveele.getAttribute("value");
																	nvs.ve.type = 0;
																}
																if (nveele.getAttribute("type").equals("BigDecimal")) {
																	nvs.ve.value = nveele.getAttribute("value");
																	nvs.ve.type = 8;
																}
																if (nveele.getAttribute("type").equals("DATE")) {
																	nvs.ve.value = nveele.getAttribute("value");
																	nvs.ve.type = 9;
																}
																// A failing add, reported as ServerOperationFailed,
																// becomes code 10461 and is then wrapped again as
																// 10218 by the outer catch.
																try {
																	nvs1.add(nvs);
																} catch (ServerOperationFailed e) {
																	PrivateDataException sof = new PrivateDataException(
																			10461, e);
																	dLog.prn(0, "convertFromXML: " + sof.getMessage());
																	throw sof;
																}
															}

														}
														pipd.attachments = nvs1;

													}

												}
												// Serializing the PD produces the byte form that
												// convertToDom deserializes with
												// convertProcessInstancePDFromByteArray.
												pis.attachments = ProcessInstancePD.convertProcessInstancePDToByteArray(pipd);
											}

										}
									}

								}

								if (ele.getTagName().equalsIgnoreCase("ARROWINSTSET")) {
									arsenum = DOMUtils.getChildElements(ele);
									while (arsenum.hasMoreElements()) {
										arsele = (Element) arsenum.nextElement();
										if ((arsele.getTagName() != null)
												&& (arsele.getTagName().equalsIgnoreCase("ARROWINST"))) {
											// Ids and state are parsed strictly, so an empty or
											// non-numeric attribute throws and fails the whole
											// conversion. The arrow's process instance id is not
											// in the XML; it is copied from pis.
											ArrowInstanceStruct arrInstStruct = new ArrowInstanceStruct();
											arrInstStruct.arrowInstanceId = Long.parseLong(arsele
													.getAttribute("arrowInstanceId"));
											arrInstStruct.arrowDefinitionId = Long.parseLong(arsele
													.getAttribute("arrowDefinitionId"));
											arrInstStruct.state = Integer.parseInt(arsele.getAttribute("state"));
											arrInstStruct.processInstanceId = pis.processInstanceId;

											arpdasenum = DOMUtils.getChildElements(arsele);
											while (arpdasenum.hasMoreElements()) {
												arpdasele = (Element) arpdasenum.nextElement();
												if ((arpdasele.getTagName() != null)
														&& (arpdasele.getTagName().equalsIgnoreCase("AIPDAS"))) {
													// A missing SRCACTIVITYINSTANCEID or
													// TARGETACTIVITYINSTANCEID child leaves that id at
													// the struct default. A non-numeric text makes
													// Long.parseLong throw.
													aripdasenum = DOMUtils.getChildElements(arpdasele);
													while (aripdasenum.hasMoreElements()) {
														aripdasele = (Element) aripdasenum.nextElement();
														if (aripdasele.getTagName() != null) {
															String tagValue = DOMUtils.textValueOf(aripdasele,
																	true);
															if ((aripdasele.getTagName())
																	.equalsIgnoreCase("SRCACTIVITYINSTANCEID")) {
																arrInstStruct.srcActivityInstanceId = Long
																		.parseLong(tagValue);
															}
															if ((aripdasele.getTagName())
																	.equalsIgnoreCase("TARGETACTIVITYINSTANCEID")) {
																arrInstStruct.targetActivityInstanceId = Long
																		.parseLong(tagValue);
															}
															if ((aripdasele.getTagName())
																	.equalsIgnoreCase("LABEL")) {
																arrInstStruct.label = tagValue;
															}
														}
													}

												}
											}

											arrInstVect.addElement(arrInstStruct);
										}

									}

								}

								if (ele.getTagName().equalsIgnoreCase("NODEINSTSET")) {
									nisenum = DOMUtils.getChildElements(ele);
									while (nisenum.hasMoreElements()) {
										nisele = (Element) nisenum.nextElement();
										if ((nisele.getTagName() != null)
												&& (nisele.getTagName().equalsIgnoreCase("NODEINST"))) {
											// Builds one ActivityInstanceStruct per NODEINST. Its
											// attributes are read first, then its children, each
											// of which may set the due date, attachments, AND-join
											// private data, the data set, timers or custom fields.
											ActivityInstanceStruct actInstStruct = new ActivityInstanceStruct();
											actInstStruct.setActivityInstanceId(Long.parseLong(nisele
													.getAttribute("activityInstanceId")));
											actInstStruct.setActivityDefinitionId(Long.parseLong(nisele
													.getAttribute("nodeDefinitionId")));
											actInstStruct.setSubProcessInstanceId(Long.parseLong(nisele
													.getAttribute("subProcessInstanceId")));

											// getAttribute returns an empty string for a missing
											// attribute, so a node without the URI attribute also
											// gets an empty URI.
											if (nisele.getAttribute("subProcessInstanceURI") != null) {

												actInstStruct.setSubProcessInstanceURI(nisele
														.getAttribute("subProcessInstanceURI"));
											} else {

												actInstStruct.setSubProcessInstanceURI("");
											}
											actInstStruct.setProcessInstanceId(pis.processInstanceId);

											// Reverses the activity state table; for example,
											// "LastWorkItemAborted" sets 9. An unknown name keeps
											// the struct's default state.
											if (nisele.getAttribute("state").equals("Initial")) {
												actInstStruct.setState(0);
											}
											if (nisele.getAttribute("state").equals("Ready")) {
												actInstStruct.setState(1);
											}
											if (nisele.getAttribute("state").equals("Disabled")) {
												actInstStruct.setState(2);
											}
											if (nisele.getAttribute("state").equals("Running")) {
												actInstStruct.setState(3);
											}
											if (nisele.getAttribute("state").equals("WaitingOnSubProcess")) {
												actInstStruct.setState(4);
											}
											if (nisele.getAttribute("state").equals("Closed")) {
												actInstStruct.setState(5);
											}
											if (nisele.getAttribute("state").equals("Aborted")) {
												actInstStruct.setState(6);
											}
											if (nisele.getAttribute("state").equals("Completed")) {
												actInstStruct.setState(7);
											}
											if (nisele.getAttribute("state").equals("LastWorkItemCompleted")) {
												actInstStruct.setState(8);
											}
											if (nisele.getAttribute("state").equals("LastWorkItemAborted")) {
												actInstStruct.setState(9);
											}

											if (nisele.getAttribute("state").equals("Error")) {
												actInstStruct.setState(10);

											}
											subele = DOMUtils.getChildElements(nisele);

											// actFvsVect is recreated for each node, so each
											// activity receives only its own custom fields.
											actFvsVect = new Vector();
											while (subele.hasMoreElements()) {

												ele2 = (Element) subele.nextElement();
												if (ele2.getTagName() != null) {
													// This element is present only when convertToDom saw
													// a positive due date.
													if (ele2.getTagName().equalsIgnoreCase("DUEDATETIMEINMILLIS")) {
														actInstStruct.setDueDateExpirationTime(Long.parseLong(DOMUtils.textValueOf(ele2, true)));
													}
													// ATTACHMENTSET is rebuilt into a NameValueSet and
													// serialized back to bytes. This replaces the
													// activity's attachments even when the set is empty.
													if (ele2.getTagName().equalsIgnoreCase("ATTACHMENTSET")) {
														invs = new NameValueSet();
														fenum = DOMUtils.getChildElements(ele2);
														while (fenum.hasMoreElements()) {
															fele = (Element) fenum.nextElement();
															if ((fele.getTagName() != null)
																	&& (fele.getTagName().equalsIgnoreCase("ATTACHMENT"))) {
																nvele = new NameValueStruct();
																nvele.name = fele.getAttribute("name");
																if (fele.getAttribute("type").equals("STRING")) {
																	nvele.ve.value = fele.getAttribute("value");
																	nvele.ve.type = 1;
																}
																if (fele.getAttribute("type").equals("INTEGER")) {
																	nvele.ve.value = fele.getAttribute("value");
																	nvele.ve.type = 2;
																}
																if (fele.getAttribute("type").equals("FLOAT")) {
																	nvele.ve.value = fele.getAttribute("value");
																	nvele.ve.type = 3;
																}
																if (fele.getAttribute("type").equals("LONG")) {
																	nvele.ve.value = fele.getAttribute("value");
																	nvele.ve.type = 4;
																}
																if (fele.getAttribute("type").equals("BOOLEAN")) {
																	nvele.ve.value = fele.getAttribute("value");
																	nvele.ve.type = 0;
																}
																if (fele.getAttribute("type").equals("BigDecimal")) {
																	nvele.ve.value = fele.getAttribute("value");
																	nvele.ve.type = 8;
																}
																if (fele.getAttribute("type").equals("DATE")) {
																	nvele.ve.value = fele.getAttribute("value");
																	nvele.ve.type = 9;
																}
																try {
																	invs.add(nvele);
																} catch (ServerOperationFailed e) {
																	PrivateDataException sof = new PrivateDataException(
																			10461, e);
																	dLog.prn(0, "convertFromXML: " + sof.getMessage());
																	throw sof;
																}
															}

														}

														actInstStruct.setAttachments(NameValueSet
																.convertNameValueSetToByteArray(invs));
													}

													// Only ANDJOINIPD children are handled here. The
													// handled arrow ids are added one by one, and the
													// object is stored back as UTF-8 XML, the same form
													// convertToDom read it from. An empty PRIVATEDATA
													// leaves private data null until the default set
													// below.
													if (ele2.getTagName().equalsIgnoreCase("PRIVATEDATA")) {
														pdenum = DOMUtils.getChildElements(ele2);
														while (pdenum.hasMoreElements()) {
															pdele = (Element) pdenum.nextElement();
															if ((pdele.getTagName() != null)
																	&& (pdele.getTagName().equalsIgnoreCase("ANDJOINIPD"))) {
																AndJoinIPD ajpd = new AndJoinIPD();
																henum = DOMUtils.getChildElements(pdele);
																while (henum.hasMoreElements()) {
																	hele = (Element) henum.nextElement();
																	if ((hele.getTagName() != null)
																			&& (hele.getTagName()
																					.equalsIgnoreCase("HANDLEDARROWINSTANCES"))) {

																		// arrowid must be numeric; otherwise new Long throws
																		// and the conversion fails with 10218.
																		ajpd.addHandled(new Long(hele
																				.getAttribute("arrowid")));

																	}

																}

																try {
																	// The data is stored as the UTF-8 bytes of the
																	// AndJoinIPD XML, which convertToDom decodes with
																	// new String(..., "UTF-8"). A failure gets code
																	// 10203 before the outer wrap.
																	actInstStruct.setPrivateData(AndJoinIPD
																			.convertToXML(ajpd).getBytes("UTF-8"));
																} catch (Exception e) {
																	PrivateDataException sof = new PrivateDataException(
																			10203, e);
																	dLog.prn(0, "convertFromXML: " + sof.getMessage());
																	throw sof;
																}
															}
														}
													}

													// The node data set is rebuilt the same way as the
													// process data set: instanceId comes from the
													// attribute, and the DATAELEMENT pairs are
													// serialized into value. If no DATASET child exists,
													// value keeps the struct default.
													if (ele2.getTagName().equalsIgnoreCase("NODEINSTANCEDATA")) {
														dsInstStruct = new DataSetInstanceStruct();
														dsInstStruct.instanceId = new Long(ele2
																.getAttribute("instanceId"));
														ienum = DOMUtils.getChildElements(ele2);
														while (ienum.hasMoreElements()) {
															diele = (Element) ienum.nextElement();
															if ((diele.getTagName() != null)
																	&& (diele.getTagName().equalsIgnoreCase("DATASET"))) {
																invs = new NameValueSet();
																dvenum = DOMUtils.getChildElements(diele);
																while (dvenum.hasMoreElements()) {
																	iele = (Element) dvenum.nextElement();
																	if ((iele.getTagName() != null)
																			&& (iele.getTagName()
																					.equalsIgnoreCase("DATAELEMENT"))) {
																		nvele = new NameValueStruct();
																		nvele.name = iele.getAttribute("name");

																		if (iele.getAttribute("type").equals("STRING")) {
																			nvele.ve.value = iele
																					.getAttribute("value");
																			nvele.ve.type = 1;
																		}
																		if (iele.getAttribute("type")
																				.equals("INTEGER")) {
																			nvele.ve.value = iele
																					.getAttribute("value");
																			nvele.ve.type = 2;
																		}
																		if (iele.getAttribute("type").equals("FLOAT")) {
																			nvele.ve.value = iele
																					.getAttribute("value");
																			nvele.ve.type = 3;
																		}
																		if (iele.getAttribute("type").equals("LONG")) {
																			nvele.ve.value = iele
																					.getAttribute("value");
																			nvele.ve.type = 4;
																		}
																		if (iele.getAttribute("type").equals(
																				"BOOLEAN")) {
																			nvele.ve.value = iele
																					.getAttribute("value");
																			nvele.ve.type = 0;
																		}
																		if (iele.getAttribute("type").equals(
																				"BigDecimal")) {
																			nvele.ve.value = iele
																					.getAttribute("value");
																			nvele.ve.type = 8;
																		}
																		if (iele.getAttribute("type").equals("DATE")) {
																			nvele.ve.value = iele
																					.getAttribute("value");
																			nvele.ve.type = 9;
																		}

																		try {
																			invs.add(nvele);
																		} catch (ServerOperationFailed e) {
																			PrivateDataException sof = new PrivateDataException(
																					10461, e);
																			dLog.prn(0, "convertFromXML: "
																					+ sof.getMessage());
																			throw sof;
																		}
																	}

																}
																// The pairs are serialized with NameValueSet, so
																// convertToDom can read them back with
																// convertNameValueSetFromByteArray.
																dsInstStruct.value = NameValueSet
																		.convertNameValueSetToByteArray(invs);
															}
														}
														actInstStruct.setDataSet(dsInstStruct);
													}

													// Each ACTIVITYTIMER becomes one
													// TimerInstanceStruct of the activity and one
													// unhandled TimedEvent. An empty ACTIVITYTIMERSET
													// still sets a zero-length timer array on the
													// activity.
													if (ele2.getTagName().equalsIgnoreCase("ACTIVITYTIMERSET")) {
														actTimerInstanceStructVect = new Vector();
														activitytimersetenum = DOMUtils.getChildElements(ele2);
														while (activitytimersetenum.hasMoreElements()) {
															activitytimerele = (Element) activitytimersetenum.nextElement();
															if ((activitytimerele.getTagName() != null)
																	&& (activitytimerele.getTagName()
																			.equalsIgnoreCase("ACTIVITYTIMER"))) {
																// Each ACTIVITYTIMER is read into a TimedEvent from
																// the ESPDAS fields that convertToDom wrote.
																TimedEvent tis = new TimedEvent();
																activitytimerenum = DOMUtils
																		.getChildElements(activitytimerele);
																while (activitytimerenum.hasMoreElements()) {
																	acttimerele = (Element) activitytimerenum
																			.nextElement();
																	if ((acttimerele.getTagName() != null)
																			&& (acttimerele.getTagName()
																					.equalsIgnoreCase("ESPDAS"))) {
																		espdasenum = DOMUtils
																				.getChildElements(acttimerele);
																		while (espdasenum.hasMoreElements()) {
																			espdasele = (Element) espdasenum
																					.nextElement();
																			if (espdasele.getTagName() != null) {
																				String tagValue = DOMUtils.textValueOf(
																						espdasele, true);
																				if ((espdasele.getTagName())
																						.equalsIgnoreCase("REALTIMEINMILLIS")) {
																					tis.realTimeInMillis = Long
																							.parseLong(tagValue);
																				}
																				if ((espdasele.getTagName())
																						.equalsIgnoreCase("DELTATIMEINMILLIS")) {
																					tis.deltaTimeInMillis = Long
																							.parseLong(tagValue);
																				}
																				if ((espdasele.getTagName())
																						.equalsIgnoreCase("TIMERTYPEID")) {
																					tis.timerTypeId = Long
																							.parseLong(tagValue);
																				}
																				if ((espdasele.getTagName())
																						.equalsIgnoreCase("TIMERINSTANCEID")) {
																					tis.timerInstanceId = Long
																							.parseLong(tagValue);
																				}
																				if ((espdasele.getTagName())
																						.equalsIgnoreCase("TIMERDEFINITIONID")) {
																					tis.timerDefinitionId = Long
																							.parseLong(tagValue);
																				}
																				if ((espdasele.getTagName())
																						.equalsIgnoreCase("EVENTTYPE")) {
																					tis.eventType = DOMUtils.textValueOf(
																							espdasele, true);
																				}
																				if ((espdasele.getTagName())
																						.equalsIgnoreCase("EVENTCODE")) {
																					tis.eventCode = new Integer(tagValue);
																				}
																				if ((espdasele.getTagName())
																						.equalsIgnoreCase("TIMESTAMP")) {
																					tis.timestamp = Long
																							.parseLong(tagValue);
																				}
																				if ((espdasele.getTagName())
																						.equalsIgnoreCase("RESPONSIBLE")) {
																					tis.responsible = DOMUtils.textValueOf(
																							espdasele, true);
																				}
																				if ((espdasele.getTagName())
																						.equalsIgnoreCase("ISHANDLED")) {
																					tis.isHandled = new Integer(tagValue);
																				}

																				if ((espdasele.getTagName())
																						.equalsIgnoreCase("PRODUCERTYPE")) {
																					tis.producerType = DbObjectTypeEnum
																							.createFromString(tagValue);
																				}

																				if ((espdasele.getTagName())
																						.equalsIgnoreCase("PRODUCERID")) {
																					tis.producerId = Long
																							.parseLong(tagValue);
																				}

																				if ((espdasele.getTagName())
																						.equalsIgnoreCase("CONSUMERTYPE")) {
																					tis.consumerType = DbObjectTypeEnum
																							.createFromString(tagValue);
																				}

																				if ((espdasele.getTagName())
																						.equalsIgnoreCase("CONSUMERID")) {
																					tis.consumerId = Long
																							.parseLong(tagValue);
																				}

																				if ((espdasele.getTagName())
																						.equalsIgnoreCase("PROCESSINSTANCEID")) {
																					tis.processInstanceId = Long
																							.parseLong(tagValue);
																				}

																			}
																		}

																	}
																}
																// Event data is not archived for timers, so an empty
																// array is set before the struct is derived.
																tis.eventData = new byte[0];
																// updateDBObject supplies the TimerInstanceStruct
																// stored on the activity. The TimedEvent itself
																// joins the unhandled timer events returned to the
																// caller, matching the list that convertToDom
																// filtered.
																actTimerInstanceStructVect.addElement(tis.updateDBObject());
																unHandledTimerEventVect.addElement(tis);

															}
														}
														// Vector.copyInto needs an array at least as long as
														// the vector, which sizing the array to size()
														// guarantees.
														TimerInstanceStruct[] timerInstStructArray = new TimerInstanceStruct[actTimerInstanceStructVect
																.size()];
														actTimerInstanceStructVect.copyInto(timerInstStructArray);
														actInstStruct.setTimers(timerInstStructArray);
													}

													// The node's custom fields are read from
													// FIELDVALUESTRUCT children using the fieldName
													// attribute, mirroring convertToDom.
													if (ele2.getTagName().equalsIgnoreCase("FIELDVALUESTRUCT")) {
														fvs = new NameValueStruct();
														fvs.name = ele2.getAttribute("fieldName");
														if (ele2.getAttribute("type").equals("STRING")) {
															fvs.ve.value = ele2.getAttribute("value");
															fvs.ve.type = 1;
														}
														if (ele2.getAttribute("type").equals("INTEGER")) {
															fvs.ve.value = ele2.getAttribute("value");
															fvs.ve.type = 2;
														}
														if (ele2.getAttribute("type").equals("FLOAT")) {
															fvs.ve.value = ele2.getAttribute("value");
															fvs.ve.type = 3;
														}
														if (ele2.getAttribute("type").equals("LONG")) {
															fvs.ve.value = ele2.getAttribute("value");
															fvs.ve.type = 4;
														}
														if (ele2.getAttribute("type").equals("BOOLEAN")) {
															fvs.ve.value = ele2.getAttribute("value");
															fvs.ve.type = 0;
														}
														if (ele2.getAttribute("type").equals("BigDecimal")) {
															fvs.ve.value = ele2.getAttribute("value");
															fvs.ve.type = 8;
														}
														if (ele2.getAttribute("type").equals("DATE")) {
															fvs.ve.value = ele2.getAttribute("value");
															fvs.ve.type = 9;
														}

														actFvsVect.addElement(fvs);

													}

												}

											}
											// The collected custom fields are always set, as an
											// empty array when the node has none.
											actFvsArray = null;
											actFvsArray = new NameValueStruct[actFvsVect.size()];
											actFvsVect.copyInto(actFvsArray);
											actInstStruct.setCustomFields(actFvsArray);
											// private data defaults to an empty array when none was read
											if (actInstStruct.getPrivateData() == null) {
												actInstStruct.setPrivateData(new byte[0]);
											}
											actInstVect.addElement(actInstStruct);
										}

									}

								}
								// Both history sets feed one vector. The handled/unhandled split
								// exists only in the XML, and each entry's real isHandled value is
								// restored from its ISHANDLED element.
								if (ele.getTagName().equalsIgnoreCase("EVENTS")) {
									eventsenum = DOMUtils.getChildElements(ele);
									while (eventsenum.hasMoreElements()) {
										eventsele = (Element) eventsenum.nextElement();
										if (eventsele.getTagName() != null) {
											if ((eventsele.getTagName()).equalsIgnoreCase("HANDLEDWFEVENTSET")) {
												handledeventsetenum = DOMUtils.getChildElements(eventsele);
												while (handledeventsetenum.hasMoreElements()) {
													handledeventsetele = (Element) handledeventsetenum.nextElement();
													if ((handledeventsetele.getTagName() != null)
															&& (handledeventsetele.getTagName()
																	.equalsIgnoreCase("EVENT"))) {
														// historyId is required: an absent attribute yields
														// an empty string, and Long.parseLong throws.
														historyStruct = new HistoryStruct();
														historyStruct.historyId = Long.parseLong(handledeventsetele
																.getAttribute("historyId"));
														eventenum = DOMUtils.getChildElements(handledeventsetele);
														while (eventenum.hasMoreElements()) {
															eventele = (Element) eventenum.nextElement();
															if ((eventele.getTagName() != null)
																	&& (eventele.getTagName()
																			.equalsIgnoreCase("ESPDAS"))) {
																espdasenum = DOMUtils.getChildElements(eventele);
																while (espdasenum.hasMoreElements()) {
																	espdasele = (Element) espdasenum.nextElement();
																	if (espdasele.getTagName() != null) {
																		String tagValue = DOMUtils.textValueOf(
																				espdasele, true);
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("EVENTTYPE")) {
																			historyStruct.eventType = tagValue;
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("EVENTCODE")) {
																			historyStruct.eventCode = Integer
																					.valueOf(tagValue);
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("EVENTDATA")) {
																			// EVENTDATA is turned back into serialized
																			// HistoryEventDataStruct bytes by parseEventData,
																			// rather than being taken as text.
																			historyStruct.eventData = parseEventData(espdasele);
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("TIMESTAMP")) {
																			historyStruct.timestamp = Long
																					.parseLong(tagValue);
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("RESPONSIBLE")) {
																			historyStruct.responsible = tagValue;
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("ISHANDLED")) {
																			historyStruct.isHandled = Integer
																					.valueOf(tagValue).intValue();
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("PRODUCERTYPE")) {
																			historyStruct.producerType = DbObjectTypeEnum
																					.createFromString(tagValue);
																		}

																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("PRODUCERID")) {
																			historyStruct.producerId = Long
																					.parseLong(tagValue);
																		}

																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("CONSUMERTYPE")) {
																			historyStruct.consumerType = DbObjectTypeEnum
																					.createFromString(tagValue);
																		}

																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("CONSUMERID")) {
																			historyStruct.consumerId = Long
																					.parseLong(tagValue);
																		}

																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("PROCESSINSTANCEID")) {
																			historyStruct.processInstanceId = Long
																					.parseLong(tagValue);
																		}

																	}
																}
															}

														}
														// Entries are appended in document order; their
														// final order is decided by the sort after the walk.
														historyWFEventVect.addElement(historyStruct);
													}

												}
											}

											// The unhandled set has the same field layout as the
											// handled set. Its entries go into the same vector, so
											// the sort at the end decides their order relative to
											// handled entries.
											if ((eventsele.getTagName()).equalsIgnoreCase("UNHANDLEDWFEVENTSET")) {

												unhandledeventsetenum = DOMUtils.getChildElements(eventsele);
												while (unhandledeventsetenum.hasMoreElements()) {
													unhandledeventsetele = (Element) unhandledeventsetenum
															.nextElement();
													if ((unhandledeventsetele.getTagName() != null)
															&& (unhandledeventsetele.getTagName()
																	.equalsIgnoreCase("EVENT"))) {
														HistoryStruct unhandledHistStruct = new HistoryStruct();
														unhandledHistStruct.historyId = Long
																.parseLong(unhandledeventsetele
																		.getAttribute("historyId"));

														eventenum = DOMUtils.getChildElements(unhandledeventsetele);
														while (eventenum.hasMoreElements()) {
															eventele = (Element) eventenum.nextElement();
															if ((eventele.getTagName() != null)
																	&& (eventele.getTagName()
																			.equalsIgnoreCase("ESPDAS"))) {
																espdasenum = DOMUtils.getChildElements(eventele);
																while (espdasenum.hasMoreElements()) {
																	espdasele = (Element) espdasenum.nextElement();
																	if (espdasele.getTagName() != null) {
																		String tagValue = DOMUtils.textValueOf(
																				espdasele, true);
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("EVENTTYPE")) {
																			unhandledHistStruct.eventType = tagValue;
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("EVENTCODE")) {
																			unhandledHistStruct.eventCode = Integer
																					.valueOf(tagValue);
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("EVENTDATA")) {
																			unhandledHistStruct.eventData = parseEventData(espdasele);
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("TIMESTAMP")) {
																			unhandledHistStruct.timestamp = Long
																					.parseLong(tagValue);
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("RESPONSIBLE")) {
																			unhandledHistStruct.responsible = tagValue;
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("ISHANDLED")) {
																			unhandledHistStruct.isHandled = Integer
																					.valueOf(tagValue).intValue();
																		}

																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("PRODUCERTYPE")) {
																			unhandledHistStruct.producerType = DbObjectTypeEnum
																					.createFromString(tagValue);
																		}

																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("PRODUCERID")) {
																			unhandledHistStruct.producerId = Long
																					.parseLong(tagValue);
																		}

																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("CONSUMERTYPE")) {
																			unhandledHistStruct.consumerType = DbObjectTypeEnum
																					.createFromString(tagValue);
																		}

																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("CONSUMERID")) {
																			unhandledHistStruct.consumerId = Long
																					.parseLong(tagValue);
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("PROCESSINSTANCEID")) {
																			unhandledHistStruct.processInstanceId = Long
																					.parseLong(tagValue);
																		}

																	}
																}
															}

														}
														historyWFEventVect.addElement(unhandledHistStruct);
													}

												}

											}

											// Process-level timers are read like activity timers,
											// but their TimerInstanceStruct goes to the process
											// timer list rather than to an activity.
											if ((eventsele.getTagName()).equalsIgnoreCase("UNHANDLEDTIMEREVENTSET")) {
												unhandledtimereventsetenum = DOMUtils.getChildElements(eventsele);
												while (unhandledtimereventsetenum.hasMoreElements()) {

													unhandledtimereventsetele = (Element) unhandledtimereventsetenum
															.nextElement();
													if ((unhandledtimereventsetele.getTagName() != null)
															&& (unhandledtimereventsetele.getTagName()
																	.equalsIgnoreCase("EVENT"))) {
														timedEvt = new TimedEvent();
														eventenum = DOMUtils.getChildElements(unhandledtimereventsetele);
														while (eventenum.hasMoreElements()) {
															eventele = (Element) eventenum.nextElement();
															if ((eventele.getTagName() != null)
																	&& (eventele.getTagName()
																			.equalsIgnoreCase("ESPDAS"))) {
																espdasenum = DOMUtils.getChildElements(eventele);
																while (espdasenum.hasMoreElements()) {
																	espdasele = (Element) espdasenum.nextElement();
																	if (espdasele.getTagName() != null) {

																		String tagValue = DOMUtils.textValueOf(
																				espdasele, true);
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("REALTIMEINMILLIS")) {
																			timedEvt.realTimeInMillis = Long
																					.parseLong(tagValue);
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("DELTATIMEINMILLIS")) {
																			timedEvt.deltaTimeInMillis = Long
																					.parseLong(tagValue);
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("TIMERTYPEID")) {
																			timedEvt.timerTypeId = Long
																					.parseLong(tagValue);
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("TIMERINSTANCEID")) {
																			timedEvt.timerInstanceId = Long
																					.parseLong(tagValue);
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("TIMERDEFINITIONID")) {
																			timedEvt.timerDefinitionId = Long
																					.parseLong(tagValue);
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("EVENTTYPE")) {
																			timedEvt.eventType = tagValue;
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("EVENTCODE")) {
																			timedEvt.eventCode = Integer.valueOf(tagValue);
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("TIMESTAMP")) {
																			timedEvt.timestamp = Long.parseLong(tagValue);
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("RESPONSIBLE")) {
																			timedEvt.responsible = tagValue;
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("ISHANDLED")) {
																			timedEvt.isHandled = Integer.valueOf(tagValue)
																					.intValue();
																		}
																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("PRODUCERTYPE")) {
																			timedEvt.producerType = DbObjectTypeEnum
																					.createFromString(tagValue);
																		}

																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("PRODUCERID")) {
																			timedEvt.producerId = Long
																					.parseLong(tagValue);
																		}

																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("CONSUMERTYPE")) {
																			timedEvt.consumerType = DbObjectTypeEnum
																					.createFromString(tagValue);
																		}

																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("CONSUMERID")) {
																			timedEvt.consumerId = Long
																					.parseLong(tagValue);
																		}

																		if ((espdasele.getTagName())
																				.equalsIgnoreCase("PROCESSINSTANCEID")) {
																			timedEvt.processInstanceId = Long
																					.parseLong(tagValue);
																		}

																	}

																}

															}

														}
														// As with activity timers, event data is not carried
														// in the XML and is reset to an empty array.
														timedEvt.eventData = new byte[0];
														timedEvt.updateDBObject();
														// The struct from updateDBObject feeds pis.timers,
														// and the event itself joins the returned unhandled
														// timer events.
														timerInstanceStructVect.addElement(timedEvt.updateDBObject());
														unHandledTimerEventVect.addElement(timedEvt);
													}

												}

											}

										}
									}
								}

								// This assignment sits inside the child loop and runs after every
								// child of PROCESSINSTANCE, rebuilding pis.timers from the vector
								// each time. The vector only grows, so the run after the last
								// child holds every process-level timer read from
								// UNHANDLEDTIMEREVENTSET. If PROCESSINSTANCE has no children at
								// all, pis.timers keeps its default.
								TimerInstanceStruct[] tisarray = new TimerInstanceStruct[timerInstanceStructVect
										.size()];
								timerInstanceStructVect.copyInto(tisarray);
								pis.timers = tisarray;

								// A missing instanceId attribute makes new Long fail, ending the
								// conversion as 10218. pis.dataSet is replaced only when this
								// element exists.
								if (ele.getTagName().equalsIgnoreCase("PROCESSINSTANCEDATA")) {

									pdsInstStruct = new DataSetInstanceStruct();
									pdsInstStruct.instanceId = new Long(ele.getAttribute("instanceId"));

									dienum = DOMUtils.getChildElements(ele);
									while (dienum.hasMoreElements()) {
										diele = (Element) dienum.nextElement();
										if ((diele.getTagName() != null) && (diele.getTagName().equalsIgnoreCase("DATASET"))) {
											invs = new NameValueSet();
											ienum = DOMUtils.getChildElements(diele);
											while (ienum.hasMoreElements()) {
												iele = (Element) ienum.nextElement();
												if ((iele.getTagName() != null)
														&& (iele.getTagName().equalsIgnoreCase("DATAELEMENT"))) {
													nvele = new NameValueStruct();
													nvele.name = iele.getAttribute("name");

													if (iele.getAttribute("type").equals("STRING")) {
														nvele.ve.value = iele.getAttribute("value");
														nvele.ve.type = 1;
													}
													if (iele.getAttribute("type").equals("INTEGER")) {
														nvele.ve.value = iele.getAttribute("value");
														nvele.ve.type = 2;
													}
													if (iele.getAttribute("type").equals("FLOAT")) {
														nvele.ve.value = iele.getAttribute("value");
														nvele.ve.type = 3;
													}
													if (iele.getAttribute("type").equals("LONG")) {
														nvele.ve.value = iele.getAttribute("value");
														nvele.ve.type = 4;
													}
													if (iele.getAttribute("type").equals("BOOLEAN")) {
														nvele.ve.value = iele.getAttribute("value");
														nvele.ve.type = 0;
													}
													if (iele.getAttribute("type").equals("BigDecimal")) {
														nvele.ve.value = iele.getAttribute("value");
														nvele.ve.type = 8;
													}
													if (iele.getAttribute("type").equals("DATE")) {
														nvele.ve.value = iele.getAttribute("value");
														nvele.ve.type = 9;
													}
													try {
														invs.add(nvele);
													} catch (ServerOperationFailed e) {
														PrivateDataException sof = new PrivateDataException(10461, e);
														dLog.prn(0, "convertFromXML: " + sof.getMessage());
														throw sof;
													}
												}
											}
											pdsInstStruct.value = NameValueSet.convertNameValueSetToByteArray(invs);
										}

									}

									// With no DATASET child, the data set is still installed,
									// carrying the instance id and a default value.
									pis.dataSet = pdsInstStruct;
								}

								// Process custom fields sit directly under PROCESSINSTANCE, so
								// this check shares the child loop with NODEINSTSET and EVENTS.
								// Node-level FIELDVALUESTRUCT elements are nested inside NODEINST
								// and never reach this check.
								if (ele.getTagName().equalsIgnoreCase("FIELDVALUESTRUCT")) {
									fvs = new NameValueStruct();
									fvs.name = ele.getAttribute("fieldName");
									if (ele.getAttribute("type").equals("STRING")) {
										fvs.ve.value = ele.getAttribute("value");
										fvs.ve.type = 1;
									}
									if (ele.getAttribute("type").equals("INTEGER")) {
										fvs.ve.value = ele.getAttribute("value");
										fvs.ve.type = 2;
									}
									if (ele.getAttribute("type").equals("FLOAT")) {
										fvs.ve.value = ele.getAttribute("value");
										fvs.ve.type = 3;
									}
									if (ele.getAttribute("type").equals("LONG")) {
										fvs.ve.value = ele.getAttribute("value");
										fvs.ve.type = 4;
									}
									if (ele.getAttribute("type").equals("BOOLEAN")) {
										fvs.ve.value = ele.getAttribute("value");
										fvs.ve.type = 0;
									}
									if (ele.getAttribute("type").equals("BigDecimal")) {
										fvs.ve.value = ele.getAttribute("value");
										fvs.ve.type = 8;
									}
									if (ele.getAttribute("type").equals("DATE")) {
										fvs.ve.value = ele.getAttribute("value");
										fvs.ve.type = 9;
									}

									fvsVect.addElement(fvs);
								}

							}
						}

						// The arrays are built only after all children are read; copyInto requires
						// each target to be at least the size of its vector.
						arrInstArray = new ArrowInstanceStruct[arrInstVect.size()];
						arrInstVect.copyInto(arrInstArray);
						pis.arrows = arrInstArray;
						actInstArray = new ActivityInstanceStruct[actInstVect.size()];
						actInstVect.copyInto(actInstArray);
						pis.activities = actInstArray;
						fvsArray = new NameValueStruct[fvsVect.size()];
						fvsVect.copyInto(fvsArray);
						pis.customFields = fvsArray;
					}
				}
			} else {
				// This coded exception is itself caught by the outer catch and rethrown as a new
				// 10218 that wraps it.
				PrivateDataException sof = new PrivateDataException(10218, mainroot.getTagName());
				dLog.prn(0, "convertFromXML: " + sof.getMessage());
				throw sof;
			}

			// Handled and unhandled history entries were read into one vector. The sort below
			// orders them by HistoryStruct's natural ordering, which must be Comparable, or
			// Arrays.sort throws ClassCastException.
			HistoryStruct[] histSet = new HistoryStruct[historyWFEventVect.size()];
			TimedEvent[] te = new TimedEvent[unHandledTimerEventVect.size()];
			historyWFEventVect.copyInto(histSet);
			// Sort the history entries
			Arrays.sort(histSet);
			// Unhandled timer events keep the order in which they appeared in the document,
			// activity timers and process timers alike.
			unHandledTimerEventVect.copyInto(te);

			// pds is null when the text contained no "<PROCESSDEFINITION".
			ArchivedProcInstStruct api = new ArchivedProcInstStruct(pis, pds, histSet, te);
			return api;
		} catch (Exception e) {
			// Every exception from the walk, coded or not, is wrapped here as 10218 and logged at
			// level 0.
			PrivateDataException sof = new PrivateDataException(10218, e);
			dLog.prn(0, "convertFromXML: " + sof.getMessage());
			throw sof;
		}

	}

	/**
	 * @param byteArray
	 *            serialized byte array of a String
	 * @return String object converted from the serialized byte array
	 */
	private static String convertFromByteArray(byte[] byteArray) throws WFServerException {
		// Null or empty input is treated as an empty string rather than as an error.
		if (byteArray == null || byteArray.length == 0) {
			return new String("");
		}
		ByteArrayInputStream bais = null;
		ObjectInputStream ois = null;

		try {
			bais = new ByteArrayInputStream(byteArray);
			// Reads exactly one object with Java serialization. A non-String object yields an
			// empty string instead of a failure.
			ois = new ObjectInputStream(bais);
			Object obj = ois.readObject();
			if (obj instanceof String) {
				String retVal = (String) obj;
				return retVal;
			} else {
				return new String("");
			}
		} catch (Exception ex) {
			// Stream or class-resolution failures are reported as WFServerException 10070.
			WFServerException sof = new WFServerException(10070, ex);
			dLog.prn(0, "convertFromByteArray: " + sof.getMessage());
			throw sof;
		} finally {
			// The streams are closed on every path. An exception while closing is thrown from the
			// finally block, and in Java that replaces any pending return value or exception.
			try {
				if (bais != null)
					bais.close();
				if (ois != null)
					ois.close();
			} catch (Exception ex) {
				WFServerException sof = new WFServerException(10070, ex);
				dLog.prn(0, "convertFromByteArray: " + sof.getMessage());
				throw sof;
			}
		}
	}

	/**
	 * Appends an <code>EVENTDATA</code> element holding the
	 * <code>HistoryEventDataStruct</code> of the given history entry.
	 * 
	 * @param historySet
	 *            history entry whose event data is written
	 * @param doc
	 *            owner document
	 * @param parentNode
	 *            element the <code>EVENTDATA</code> element is appended to
	 * @return the created <code>EVENTDATA</code> element
	 */
	private static Element appendEventDataElement(HistoryStruct historySet, Document doc, Element parentNode)
			throws Exception {
		// EVENTDATA is attached to parentNode before its content is built, so a failure below
		// leaves it empty. The exception then ends convertToDom, so the partial tree is never
		// returned.
		Element eventData = DOMUtils.createChildElement(doc, parentNode, "EVENTDATA");
		// eventData holds a serialized HistoryEventDataStruct. It is expanded into elements so the
		// archive shows the event details, and parseEventData reverses the step on reading.
		HistoryEventDataStruct hs = HistoryEventDataStruct.convertFromByteArray(historySet.eventData);
		Element hsEle = HistoryEventDataStruct.convertToDom(doc, hs);
		eventData.appendChild(hsEle);
		return eventData;
	}

	/**
	 * Parse event data from xml
	 * 
	 * @param evenDataElem
	 *            element that may contain a <code>HistoryEventData</code>
	 *            child element
	 * @return bytes of the <code>HistoryEventDataStruct</code> object, the
	 *         unescaped text content if parsing fails, or an empty array if
	 *         no <code>HistoryEventData</code> child is present
	 */
	private static byte[] parseEventData(Element evenDataElem) throws Exception {
		try {
			// Only the first child tagged HistoryEventData, matched case-insensitively, is
			// converted. It is rebuilt from XML and serialized to the byte form used by
			// HistoryStruct.eventData.
			Enumeration en = DOMUtils.getChildElements(evenDataElem);
			while (en.hasMoreElements()) {
				Element e1 = (Element) en.nextElement();
				if (e1.getTagName() != null) {
					if (e1.getTagName().equalsIgnoreCase("HistoryEventData")) {
						HistoryEventDataStruct hs = HistoryEventDataStruct.convertFromDomXML(e1);
						return HistoryEventDataStruct.convertToByteArray(hs);
					}
				}
			}
		} catch (Exception e) {
			// fall back to the escaped text content
			String tagValue = DOMUtils.textValueOf(evenDataElem, true);
			// When conversion fails, the element's text is unescaped and stored as UTF-8 bytes, so
			// such event data is not a serialized HistoryEventDataStruct.
			return DOMUtils.xmlUnEscape(tagValue).getBytes("UTF-8");
		}
		// An element with no HistoryEventData child, including an empty EVENTDATA element, yields
		// an empty array.
		return new byte[0];
	}
}
