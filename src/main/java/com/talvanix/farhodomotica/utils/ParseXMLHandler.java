/*
 * Turns an installation XML document, delivered through SAX callbacks, into five lists: zones,
 * zone loads, sensors, general scenes and heating programs. When an item element opens,
 * startElement appends a blank entity to the matching list and records which kind is open in
 * currentObject. For any other element it records a numeric field code in currentTag. characters
 * then writes the element text into the most recently added entity of that kind, joining text that
 * arrives in several chunks, and endElement clears the field code and the partial time buffer.
 * Callers read the filled lists through the getters once the parse has returned.
 */
package com.talvanix.farhodomotica.utils;

import android.util.Log;

import com.talvanix.farhodomotica.programs.Program;
import com.talvanix.farhodomotica.programs.ProgramDay;
import com.talvanix.farhodomotica.utils.dbentities.Scene;
import com.talvanix.farhodomotica.utils.dbentities.Sensor;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// This class defines a custom handler to parse xml installations files
// extends the DefaultHandler class, implementing only needed methods for this file
public class ParseXMLHandler extends DefaultHandler {

    /**
     * Kind of item being filled: 1 zone, 2 sensor, 3 scene, 4 heating program, 5 zone load. It
     * keeps its value until the next item element opens, so text in every child tag goes to that
     * kind; while it is 0, before any item, characters ignores all text.
     */
    private int currentObject;
    /**
     * Field code of the open leaf element, 1 to 30 as set in startElement. It is 0 while an item
     * element itself is open and -1 for unknown tags and after any element closes. characters only
     * acts when it is above zero, so whitespace between elements is never written into a field.
     */
    private int currentTag;
    /**
     * Collects the pieces of a time value split across several characters calls until they reach
     * eight characters, as in 07:30:00. It is emptied on every endElement, so pieces never carry
     * over into the next time field.
     */
    private String tempTime = "";

    /**
     * Shared by all five lists. It matches the size of the list being filled only because it is
     * reset to 0 when each plural container element closes. Items of one kind are therefore
     * expected to sit together in their container before another kind begins; otherwise addedItems
     * - 1 does not point at the entity just added.
     */
    private int addedItems; //we need this to know number of zones, sensors, etc in the array that are filled with data

    /**
     * Both lists hold Zone objects. Zone loads use only the code and the name, filled from
     * zoneloadidentifier and zoneloadname.
     */
    private LinkedList<Zone> zonesArray, zoneLoadsArray;
    private LinkedList<Sensor> sensorsArray;
    private LinkedList<Scene> generalScenesArray;
    private LinkedList<Program> heatingProgramsArray;

    /**
     * Each handler starts with its own empty lists, and the parse appends to them in document
     * order.
     */
    public ParseXMLHandler() {
        super();

        zonesArray = new LinkedList<Zone>();
        zoneLoadsArray = new LinkedList<>();
        sensorsArray = new LinkedList<Sensor>();
        generalScenesArray = new LinkedList<>();
        heatingProgramsArray = new LinkedList<>();
    }

    /**
     * Only delegates to DefaultHandler. The lists are created in the constructor, not here.
     */
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    /**
     * Only delegates; the lists need no finishing step and are ready for the getters as soon as
     * parsing returns.
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    /**
     * Names are matched on localName, ignoring case. A parser that is not namespace-aware may
     * report an empty localName, and then no element is recognised. Tag names are not tied to an
     * item kind here: "type" gets code 3 under any item, and characters ignores it unless a sensor
     * is open.
     */
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // Each item branch runs the same steps. It sets the kind, then sets currentTag to 0 so the
        // item's own whitespace is skipped. It appends a blank entity, then increments addedItems
        // so that addedItems - 1 indexes that new entity.
        if (localName.equalsIgnoreCase("zone")) {
            currentObject = 1;//zone
            currentTag = 0;
            zonesArray.add(new Zone(0, null));
            addedItems++;
        } else if (localName.equalsIgnoreCase("securitymodule")) {
            currentObject = 2;//sensor
            currentTag = 0;
            // The sensor gets its own placeholder Zone whose code is later filled from
            // associatedzoneid; its name stays null.
            sensorsArray.add(new Sensor(0, null, 0, new Zone(0, null)));
            addedItems++;
        } else if (localName.equalsIgnoreCase("scene")) {
            currentObject = 3;//scene
            currentTag = 0;
            generalScenesArray.add(new Scene(0L, 0, 0, null));
            addedItems++;
        } else if (localName.equalsIgnoreCase("heatingprogram")) {
            currentObject = 4;//heating program
            currentTag = 0;
            // Each program gets a fresh ProgramDay that collects the day of week and the times and
            // commands of six blocks.
            heatingProgramsArray.add(new Program(0, 0, 0, 0, new ProgramDay()));
            addedItems++;
        } else if (localName.equalsIgnoreCase("zoneload")) {
            currentObject = 5;//zone load
            currentTag = 0;
            zoneLoadsArray.add(new Zone(0, null));
            addedItems++;
        } else {
            // -1 is the result for any name not listed below, including the plural container
            // elements, so their text is skipped.
            currentTag = -1;

            if (localName.equalsIgnoreCase("identifier")) {
                currentTag = 1;
            } else if (localName.equalsIgnoreCase("zonename")) {
                currentTag = 2;
            } else if (localName.equalsIgnoreCase("type")) {
                currentTag = 3;
            } else if (localName.equalsIgnoreCase("associatedzoneid")) {
                currentTag = 4;
            } else if (localName.equalsIgnoreCase("sensorname")) {
                currentTag = 5;
            } else if (localName.equalsIgnoreCase("sceneidentifier")) {
                currentTag = 6;
            } else if (localName.equalsIgnoreCase("scenename")) {
                currentTag = 7;
            } else if (localName.equalsIgnoreCase("associatedheatingzoneid")) {
                currentTag = 8;
            } else if (localName.equalsIgnoreCase("heatingprogramstatus")) {
                currentTag = 9;
            } else if (localName.equalsIgnoreCase("dayofweek")) {
                currentTag = 10;
            } else if (localName.equalsIgnoreCase("block1init")) {
                currentTag = 11;
            } else if (localName.equalsIgnoreCase("block1finish")) {
                currentTag = 12;
            } else if (localName.equalsIgnoreCase("block1command")) {
                currentTag = 13;
            } else if (localName.equalsIgnoreCase("block2init")) {
                currentTag = 14;
            } else if (localName.equalsIgnoreCase("block2finish")) {
                currentTag = 15;
            } else if (localName.equalsIgnoreCase("block2command")) {
                currentTag = 16;
            } else if (localName.equalsIgnoreCase("block3init")) {
                currentTag = 17;
            } else if (localName.equalsIgnoreCase("block3finish")) {
                currentTag = 18;
            } else if (localName.equalsIgnoreCase("block3command")) {
                currentTag = 19;
            } else if (localName.equalsIgnoreCase("block4init")) {
                currentTag = 20;
            } else if (localName.equalsIgnoreCase("block4finish")) {
                currentTag = 21;
            } else if (localName.equalsIgnoreCase("block4command")) {
                currentTag = 22;
            } else if (localName.equalsIgnoreCase("block5init")) {
                currentTag = 23;
            } else if (localName.equalsIgnoreCase("block5finish")) {
                currentTag = 24;
            } else if (localName.equalsIgnoreCase("block5command")) {
                currentTag = 25;
            } else if (localName.equalsIgnoreCase("block6init")) {
                currentTag = 26;
            } else if (localName.equalsIgnoreCase("block6finish")) {
                currentTag = 27;
            } else if (localName.equalsIgnoreCase("block6command")) {
                currentTag = 28;
            } else if (localName.equalsIgnoreCase("zoneloadidentifier")) {
                currentTag = 29;
            } else if (localName.equalsIgnoreCase("zoneloadname")) {
                currentTag = 30;
            }
        }

        // DefaultHandler's startElement does nothing, so calling it changes no state here.
        super.startElement(uri, localName, qName, attributes);
    }


    /**
     * SAX may deliver one text node in several calls, so each field joins the new chunk onto what
     * it already holds instead of overwriting it. Every branch writes to the entity at index
     * addedItems - 1 of the open kind's list. Integer.parseInt on non-numeric text throws
     * NumberFormatException, which is not caught here and ends the parse.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        String characters = new String(ch, start, length);

        // Above 0 means a known leaf element is open. The kind checks below pick the entity, and a
        // tag code that belongs to another kind matches no case and is dropped.
        if (currentTag > 0) {
            if (currentObject == 1 && addedItems > 0) {
                Zone currentZone = zonesArray.get(addedItems - 1);

                switch (currentTag) {
                    case 1:
                        // 0 marks an unset code, so the first chunk is parsed directly. A later
                        // chunk is appended to the decimal text of the stored value: chunks "12"
                        // and "3" give 12, then "12" + "3" = 123.
                        if (currentZone.getCode() == 0) {
                            currentZone.setCode(Integer.parseInt(characters));
                        } else {
                            String code = currentZone.getCode() + characters;
                            currentZone.setCode(Integer.parseInt(code));
                        }
                        break;

                    case 2:
                        // A null name means nothing has been stored yet; later chunks are appended
                        // as text, so "Living" then " room" gives "Living room".
                        if (currentZone.getName() == null) {
                            currentZone.setName(characters);
                        } else {
                            currentZone.setName(currentZone.getName() + characters);
                        }
                        break;
                }
            }

            if (currentObject == 2 && addedItems > 0) {
                // Sensors use the same addedItems, which was reset when the zones container
                // closed, so this reads the sensor just opened.
                Sensor currentSensor = sensorsArray.get(addedItems - 1);

                switch (currentTag) {
                    case 3:
                        // Joins digit chunks like the zone code, with 0 treated as unset.
                        if (currentSensor.getType() == 0) {
                            currentSensor.setType(Integer.parseInt(characters));
                        } else {
                            String type = currentSensor.getType() + characters;
                            currentSensor.setType(Integer.parseInt(type));
                        }
                        break;

                    case 4:
                        // Writes through to the placeholder Zone built in startElement. The sensor
                        // therefore holds only the associated zone's code, not an entry of
                        // zonesArray.
                        if (currentSensor.getAssociatedZone().getCode() == 0) {
                            currentSensor.getAssociatedZone().setCode(Integer.parseInt(characters));
                        } else {
                            String code = currentSensor.getAssociatedZone().getCode() + characters;
                            currentSensor.getAssociatedZone().setCode(Integer.parseInt(code));
                        }
                        break;

                    case 5:
                        if (currentSensor.getName() == null) {
                            currentSensor.setName(characters);
                        } else {
                            currentSensor.setName(currentSensor.getName() + characters);
                        }
                        break;
                }
            }

            if (currentObject == 3 && addedItems > 0) {
                Scene currentScene = generalScenesArray.get(addedItems - 1);

                switch (currentTag) {
                    case 6:
                        // The scene id is joined from chunks the same way, with 0 treated as
                        // unset.
                        if (currentScene.getIdGeneralScene() == 0) {
                            currentScene.setIdGeneralScene(Integer.parseInt(characters));
                        } else {
                            String id = currentScene.getIdGeneralScene() + characters;
                            currentScene.setIdGeneralScene(Integer.parseInt(id));
                        }
                        break;

                    case 7:
                        if (currentScene.getName() == null) {
                            currentScene.setName(characters);
                        } else {
                            currentScene.setName(currentScene.getName() + characters);
                        }
                        break;
                }
            }

            if (currentObject == 4 && addedItems > 0) {
                Program currentProgram = heatingProgramsArray.get(addedItems - 1);

                switch (currentTag) {
                    case 8:
                        // The associated zone and the status are ints joined from chunks like the
                        // codes above, with 0 treated as unset.
                        if (currentProgram.getAssociatedZone() == 0) {
                            currentProgram.setAssociatedZone(Integer.parseInt(characters));
                        } else {
                            int id = Integer.parseInt(currentProgram.getAssociatedZone() + characters);
                            currentProgram.setAssociatedZone(id);
                        }
                        break;

                    case 9:
                        if (currentProgram.getStatus() == 0) {
                            currentProgram.setStatus(Integer.parseInt(characters));
                        } else {
                            int status = Integer.parseInt(currentProgram.getStatus() + characters);
                            currentProgram.setStatus(status);
                        }
                        break;

                    case 10:
                        // The day uses -1 as unset rather than 0, so a day value of 0 is kept as a
                        // real value.
                        if (currentProgram.programDay.day == -1) {
                            currentProgram.programDay.day = Integer.parseInt(characters);
                        } else {
                            int day = Integer.parseInt(currentProgram.programDay.day + characters);
                            currentProgram.programDay.day = day;
                        }
                        break;

                    case 11:
                        // A chunk of exactly eight characters is taken as a complete time and
                        // converted at once. Shorter chunks are buffered in tempTime until it
                        // holds eight: "07:3" then "0:00" gives "07:30:00", which formatTime turns
                        // into 450 minutes.
                        if (characters.length() == 8) {
                            //new content has the whole hour, not only minutes -> don't do += on characters
                            int init = formatTime(characters);
                            currentProgram.programDay.block1Init = init;
                        } else { //some more text received, tempTime plus this text
                            // Nothing is stored while tempTime is under eight characters, so the
                            // block keeps its earlier value until the last piece arrives.
                            tempTime += characters;
                            if (tempTime.length() == 8) {
                                int init = formatTime(tempTime);
                                currentProgram.programDay.block1Init = init;
                            }
                        }
                        break;

                    case 12:
                        if (characters.length() == 8) {
                            //new content has the whole hour, not only minutes -> don't do += on characters
                            int finish = formatTime(characters);

                            // "00:00:00" gives 0, stored as 1440. The finish then stays above any
                            // start of the same day, which is at most 23:59 = 1439.
                            if (finish == 0) //finish scheduled at 0h, so it's actually finishing at 24h
                                finish = 1440; //24:00h

                            currentProgram.programDay.block1Finish = finish;
                        } else { //some more text received, tempTime plus this text
                            tempTime += characters;
                            if (tempTime.length() == 8) {
                                int finish = formatTime(tempTime);

                                if (finish == 0) //finish scheduled at 0h, so it's actually finishing at 24h
                                    finish = 1440; //24:00h

                                currentProgram.programDay.block1Finish = finish;
                            }
                        }
                        break;

                    case 13:
                        // -1 marks an unset command. A later chunk is appended to the number
                        // already parsed: "2" gives 2, then "2" + "1C" = "21C", which
                        // getCommandFromHeatingString reduces to 21.
                        if (currentProgram.programDay.block1Command == -1) {
                            currentProgram.programDay.block1Command = getCommandFromHeatingString(characters);
                        } else {
                            String com = currentProgram.programDay.block1Command + characters;
                            currentProgram.programDay.block1Command = getCommandFromHeatingString(com);
                        }
                        break;

                    // Blocks 2 to 6 repeat the block 1 handling for their own fields. Times go
                    // through formatTime with tempTime buffering, a finish of 0 becomes 1440, and
                    // commands go through getCommandFromHeatingString.
                    case 14:
                        if (characters.length() == 8) {
                            //new content has the whole hour, not only minutes -> don't do += on characters
                            int init = formatTime(characters);
                            currentProgram.programDay.block2Init = init;
                        } else { //some more text received, tempTime plus this text
                            tempTime += characters;
                            if (tempTime.length() == 8) {
                                int init = formatTime(tempTime);
                                currentProgram.programDay.block2Init = init;
                            }
                        }
                        break;

                    case 15:
                        if (characters.length() == 8) {
                            //new content has the whole hour, not only minutes -> don't do += on characters
                            int finish = formatTime(characters);

                            if (finish == 0) //finish scheduled at 0h, so it's actually finishing at 24h
                                finish = 1440; //24:00h

                            currentProgram.programDay.block2Finish = finish;
                        } else { //some more text received, tempTime plus this text
                            tempTime += characters;
                            if (tempTime.length() == 8) {
                                int finish = formatTime(tempTime);

                                if (finish == 0) //finish scheduled at 0h, so it's actually finishing at 24h
                                    finish = 1440; //24:00h

                                currentProgram.programDay.block2Finish = finish;
                            }
                        }
                        break;

                    case 16:
                        if (currentProgram.programDay.block2Command == -1) {
                            currentProgram.programDay.block2Command = getCommandFromHeatingString(characters);
                        } else {
                            String com = currentProgram.programDay.block2Command + characters;
                            currentProgram.programDay.block2Command = getCommandFromHeatingString(com);
                        }
                        break;

                    case 17:
                        if (characters.length() == 8) {
                            //new content has the whole hour, not only minutes -> don't do += on characters
                            int init = formatTime(characters);
                            currentProgram.programDay.block3Init = init;
                        } else { //some more text received, tempTime plus this text
                            tempTime += characters;
                            if (tempTime.length() == 8) {
                                int init = formatTime(tempTime);
                                currentProgram.programDay.block3Init = init;
                            }
                        }
                        break;

                    case 18:
                        if (characters.length() == 8) {
                            //new content has the whole hour, not only minutes -> don't do += on characters
                            int finish = formatTime(characters);

                            if (finish == 0) //finish scheduled at 0h, so it's actually finishing at 24h
                                finish = 1440; //24:00h

                            currentProgram.programDay.block3Finish = finish;
                        } else { //some more text received, tempTime plus this text
                            tempTime += characters;
                            if (tempTime.length() == 8) {
                                int finish = formatTime(tempTime);

                                if (finish == 0) //finish scheduled at 0h, so it's actually finishing at 24h
                                    finish = 1440; //24:00h

                                currentProgram.programDay.block3Finish = finish;
                            }
                        }
                        break;

                    case 19:
                        if (currentProgram.programDay.block3Command == -1) {
                            currentProgram.programDay.block3Command = getCommandFromHeatingString(characters);
                        } else {
                            String com = currentProgram.programDay.block3Command + characters;
                            currentProgram.programDay.block3Command = getCommandFromHeatingString(com);
                        }
                        break;

                    case 20:
                        if (characters.length() == 8) {
                            //new content has the whole hour, not only minutes -> don't do += on characters
                            int init = formatTime(characters);
                            currentProgram.programDay.block4Init = init;
                        } else { //some more text received, tempTime plus this text
                            tempTime += characters;
                            if (tempTime.length() == 8) {
                                int init = formatTime(tempTime);
                                currentProgram.programDay.block4Init = init;
                            }
                        }
                        break;

                    case 21:
                        if (characters.length() == 8) {
                            //new content has the whole hour, not only minutes -> don't do += on characters
                            int finish = formatTime(characters);

                            if (finish == 0) //finish scheduled at 0h, so it's actually finishing at 24h
                                finish = 1440; //24:00h

                            currentProgram.programDay.block4Finish = finish;
                        } else { //some more text received, tempTime plus this text
                            tempTime += characters;
                            if (tempTime.length() == 8) {
                                int finish = formatTime(tempTime);

                                if (finish == 0) //finish scheduled at 0h, so it's actually finishing at 24h
                                    finish = 1440; //24:00h

                                currentProgram.programDay.block4Finish = finish;
                            }
                        }
                        break;

                    case 22:
                        if (currentProgram.programDay.block4Command == -1) {
                            currentProgram.programDay.block4Command = getCommandFromHeatingString(characters);
                        } else {
                            String com = currentProgram.programDay.block4Command + characters;
                            currentProgram.programDay.block4Command = getCommandFromHeatingString(com);
                        }
                        break;

                    case 23:
                        if (characters.length() == 8) {
                            //new content has the whole hour, not only minutes -> don't do += on characters
                            int init = formatTime(characters);
                            currentProgram.programDay.block5Init = init;
                        } else { //some more text received, tempTime plus this text
                            tempTime += characters;
                            if (tempTime.length() == 8) {
                                int init = formatTime(tempTime);
                                currentProgram.programDay.block5Init = init;
                            }
                        }
                        break;

                    case 24:
                        if (characters.length() == 8) {
                            //new content has the whole hour, not only minutes -> don't do += on characters
                            int finish = formatTime(characters);

                            if (finish == 0) //finish scheduled at 0h, so it's actually finishing at 24h
                                finish = 1440; //24:00h

                            currentProgram.programDay.block5Finish = finish;
                        } else { //some more text received, tempTime plus this text
                            tempTime += characters;
                            if (tempTime.length() == 8) {
                                int finish = formatTime(tempTime);

                                if (finish == 0) //finish scheduled at 0h, so it's actually finishing at 24h
                                    finish = 1440; //24:00h

                                currentProgram.programDay.block5Finish = finish;
                            }
                        }
                        break;

                    case 25:
                        if (currentProgram.programDay.block5Command == -1) {
                            currentProgram.programDay.block5Command = getCommandFromHeatingString(characters);
                        } else {
                            String com = currentProgram.programDay.block5Command + characters;
                            currentProgram.programDay.block5Command = getCommandFromHeatingString(com);
                        }
                        break;

                    case 26:
                        if (characters.length() == 8) {
                            //new content has the whole hour, not only minutes -> don't do += on characters
                            int init = formatTime(characters);
                            currentProgram.programDay.block6Init = init;
                        } else { //some more text received, tempTime plus this text
                            tempTime += characters;
                            if (tempTime.length() == 8) {
                                int init = formatTime(tempTime);
                                currentProgram.programDay.block6Init = init;
                            }
                        }
                        break;

                    case 27:
                        if (characters.length() == 8) {
                            //new content has the whole hour, not only minutes -> don't do += on characters
                            int finish = formatTime(characters);

                            if (finish == 0) //finish scheduled at 0h, so it's actually finishing at 24h
                                finish = 1440; //24:00h

                            currentProgram.programDay.block6Finish = finish;
                        } else { //some more text received, tempTime plus this text
                            tempTime += characters;
                            if (tempTime.length() == 8) {
                                int finish = formatTime(tempTime);

                                if (finish == 0) //finish scheduled at 0h, so it's actually finishing at 24h
                                    finish = 1440; //24:00h

                                currentProgram.programDay.block6Finish = finish;
                            }
                        }
                        break;

                    // Block 6 is the last block read; an element such as block7init was given
                    // currentTag -1 and its text is skipped.
                    case 28:
                        if (currentProgram.programDay.block6Command == -1) {
                            currentProgram.programDay.block6Command = getCommandFromHeatingString(characters);
                        } else {
                            String com = currentProgram.programDay.block6Command + characters;
                            currentProgram.programDay.block6Command = getCommandFromHeatingString(com);
                        }
                        break;
                }
            }

            if (currentObject == 5 && addedItems > 0) {
                // Zone loads are indexed with addedItems, which was reset when the previous
                // container closed, and are joined like zone codes and names.
                Zone currentZoneLoad = zoneLoadsArray.get(addedItems - 1);

                switch (currentTag) {
                    case 29:
                        if (currentZoneLoad.getCode() == 0) {
                            currentZoneLoad.setCode(Integer.parseInt(characters));
                        } else {
                            String code = currentZoneLoad.getCode() + characters;
                            currentZoneLoad.setCode(Integer.parseInt(code));
                        }
                        break;

                    case 30:
                        if (currentZoneLoad.getName() == null) {
                            currentZoneLoad.setName(characters);
                        } else {
                            currentZoneLoad.setName(currentZoneLoad.getName() + characters);
                        }
                        break;
                }
            }

        }
    }

    /**
     * Runs for every closing tag. Clearing currentTag stops text after a leaf element from being
     * written into its field. Clearing tempTime means a time that never reached eight characters
     * does not spill into the next time field.
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        currentTag = -1;
        tempTime = "";

        // After three zones addedItems is 3. Closing the zones element sets it to 0, so the first
        // securitymodule makes it 1 and sensorsArray.get(0) is used.
        if (localName.equalsIgnoreCase("zones")) {
            addedItems = 0;
        }
        if (localName.equalsIgnoreCase("securitymodules")) {
            addedItems = 0;
        }
        if (localName.equalsIgnoreCase("scenes")) {
            addedItems = 0;
        }
        if (localName.equalsIgnoreCase("heatingprograms")) {
            addedItems = 0;
        }
        if (localName.equalsIgnoreCase("zoneloads")) {
            addedItems = 0;
        }

    }

    /**
     * Converts a colon-separated time to minutes since midnight using only the first two fields,
     * so seconds are dropped: "18:45:00" gives 18*60+45 = 1125. Text without a colon throws
     * ArrayIndexOutOfBoundsException, and non-digit fields throw NumberFormatException.
     */
    private int formatTime(String time) {
        String[] timeArray = time.split(":");
        int h = Integer.parseInt(timeArray[0]);
        int m = Integer.parseInt(timeArray[1]);
        return (h * 60 + m);
    }

    /**
     * Turns command text into an int. Text starting with "OFF" is logged as an error and yields 0.
     * Any other text keeps only its digits, so "21ºC" gives 21, and text with no digits gives 0.
     */
    private int getCommandFromHeatingString(String command) {

        int value = 0;
        // startsWith is case-sensitive, so "off" goes to the digit path and, having no digits,
        // also gives 0, but without the log entry.
        if (command.startsWith("OFF")) {
            Log.e("ParseXMLHandler", "Recibido valor no válido de temperatura: OFF. El valor debe ser numérico");
        } else {
            //remove everything that is not a number from the String
            String numCommand = command.replaceAll("[\\D]", "");
            //check null and empty String before parsing to int
            if (numCommand != null && !numCommand.equals("")) {
                // Reached only when at least one digit remains. A digit run beyond int range
                // throws NumberFormatException.
                value = Integer.parseInt(numCommand);
            }
        }
        return value;

    }

    /**
     * Returns the handler's own list rather than a copy, so the caller sees and shares every
     * change.
     */
    public LinkedList<Zone> getZonesArray() {
        return zonesArray;
    }

    /**
     * Replaces the list that zone items are appended to. characters indexes it with addedItems -
     * 1, so a replacement used during a parse must line up with that counter.
     */
    public void setZonesArray(LinkedList<Zone> zonesArray) {
        this.zonesArray = zonesArray;
    }

    /**
     * Returns the zone-load list itself, filled while a zoneloads container is open.
     */
    public LinkedList<Zone> getZoneLoadsArray() {
        return zoneLoadsArray;
    }

    public void setZoneLoadsArray(LinkedList<Zone> zoneLoadsArray) {
        this.zoneLoadsArray = zoneLoadsArray;
    }

    public LinkedList<Sensor> getSensorsArray() {
        return sensorsArray;
    }

    public void setSensorsArray(LinkedList<Sensor> sensorsArray) {
        this.sensorsArray = sensorsArray;
    }

    public LinkedList<Scene> getGeneralScenesArray() {
        return generalScenesArray;
    }

    /**
     * Replaces the list that scene items are appended to, with the same indexing rule as the other
     * setters.
     */
    public void setGeenralScenesArray(LinkedList<Scene> scenesArray) {
        this.generalScenesArray = scenesArray;
    }

    /**
     * Returns the program list itself; each Program carries the single ProgramDay filled during
     * parsing.
     */
    public LinkedList<Program> getHeatingProgramsArray() {
        return heatingProgramsArray;
    }

    /**
     * Replaces the list that heating programs are appended to and indexed in.
     */
    public void setHeatingProgramsArray(LinkedList<Program> heatingProgramsArray) {
        this.heatingProgramsArray = heatingProgramsArray;
    }
}
