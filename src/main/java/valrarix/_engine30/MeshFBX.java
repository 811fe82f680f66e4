/*
 * Reads a text FBX stream line by line into a tree of named nodes, each holding its raw string
 * values and its child nodes, then pulls one mesh out of that tree. loadFBX drives a two-state
 * machine: parseObjectStart pushes a node when a line starts with "Name:", parseProperties splits
 * the values that follow, and checkObjectFinished pops the top node onto its parent or the root
 * list when a closing brace or a sibling name ends it. All three share objStack, the stack of open
 * nodes, and call into one another to handle the rest of a line. When the input ends,
 * buildMeshData finds a Mesh model, applies its scale, rotation and translation, splits quads into
 * triangles and returns Mesh.Data, or null on any failure.
 */
package valrarix._engine30;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

public class MeshFBX {
    /**
     * One parsed block: name is the text before the colon, properties are its values in order as
     * raw strings with any quotes removed, and children are the blocks nested inside it.
     */
    private static final class FbxNode {
        public String name = "";
        public ArrayList<String> properties = new ArrayList<>();
        public ArrayList<FbxNode> children = new ArrayList<>();
    }

    /**
     * Returns null if a line fails to parse or if buildMeshData finds no usable mesh. Trace of the
     * lines Model: "M", "Mesh" {, then Vertices: 1,2,3, then }, then }: Model is pushed and the
     * lone brace leaves state 0. Vertices is pushed with three values and the state becomes 1. The
     * first brace pops Vertices into Model's children, and the second pops Model into rootLevel.
     */
    public static Mesh.Data loadFBX(InputStream file) {
        Mesh.Data retData = null;
        Scanner inputScan = new Scanner(file, "UTF-8");
        // objStack holds the blocks still open, innermost last. rootLevel receives each finished
        // block that had no open parent.
        ArrayList<FbxNode> objStack = new ArrayList<>();
        ArrayList<FbxNode> rootLevel = new ArrayList<>();
        String line;
        // Starts at -1 so the first line is logged as 0. Skipped comment and blank lines still
        // advance the count.
        int lineNum = -1;
        int state = 0; // 0 = start/new line, 1 = middle/has started object already, -1 = error
        SysLog.writeD("Begin parsing FBX");
        while (inputScan.hasNextLine()) {
            line = inputScan.nextLine().trim();
            ++lineNum;
            // Lines are trimmed first, so an indented ";" comment line is skipped as well. A ";"
            // later on a line is handled inside parseProperties instead.
            if (line.startsWith(";") || line.contentEquals("")) {
                continue;
            }
            switch (state) {
            case 0:
                // start of a new line means we need to find a string block
                state = parseObjectStart(line, state, objStack, rootLevel, lineNum);
                // If no block name starts the line, a closing brace is the only other valid case
                // in state 0. It is checked with orphan false, which moves to state 1 and pops
                // nothing.
                if (state == -1) {
                    state = checkObjectFinished(line, state, objStack, rootLevel, false, lineNum);
                }
                break;
            case 1:
                // in middle of a block means we might have properties, or end of lines
                state = parseProperties(line, state, objStack, rootLevel, false, lineNum);
                // A failed property parse gets one more try as a block ending in orphan mode,
                // where a closing brace or a new block name closes the current top node.
                if (state == -1) {
                    state = checkObjectFinished(line, state, objStack, rootLevel, true, lineNum);
                }
                break;
            default:
                SysLog.writeD("Weird");
                break;
            }
            // Reading stops at the first error. The partial tree is still folded below but is not
            // turned into a mesh.
            if (state == -1) {
                break;
            }
        }
        // Blocks still open when the input ends are popped innermost first, and each is attached
        // to the block beneath it, so the outermost lands in rootLevel.
        FbxNode lastNode = peekLast(objStack);
        while (lastNode != null) {
            removeLast(objStack);
            FbxNode nextNode = peekLast(objStack);
            if (nextNode != null) {
                nextNode.children.add(lastNode);
            } else {
                rootLevel.add(lastNode);
            }
            lastNode = nextNode;
        }
        if (state != -1) {
            retData = buildMeshData(rootLevel);
        } else {
            SysLog.writeD("Error parsing FBX!");
            retData = null;
        }
        return retData;
    }

    /**
     * Searches for a block name, then checks for the opening brace.
     *
     * @return The new state, or -1 on a parse error.
     */
    private static int parseObjectStart(String line, int state, ArrayList<FbxNode> objStack, ArrayList<FbxNode> completedStack, int lineNum) {
        // check for problems and look for the first string block name
        boolean foundName = false;
        // line must not be empty, since its first character is read. Leading "{" characters are
        // stripped and the loop goes round again. Once a name is found the node is pushed and the
        // loop ends, so each call handles one name. The rest of that line goes to parseProperties,
        // which reads it as values whether or not a comma leads.
        while (!line.startsWith(";")) {
            if (Character.isLetter(line.charAt(0))) {
                int colonLoc = line.indexOf(":");
                int semiLoc = line.indexOf(";");
                // A colon after a ";" belongs to a comment, so the name's colon must come first.
                if (colonLoc != -1) {
                    if (semiLoc == -1 || colonLoc < semiLoc) {
                        // Contains object name
                        foundName = true;
                        FbxNode newNode = new FbxNode();
                        // Example: "Vertices: 1,2,3" gives the name "Vertices" and hands "1,2,3"
                        // on as values. parseProperties stores them as three values on this node
                        // and returns state 1.
                        newNode.name = line.substring(0, colonLoc);
                        objStack.add(newNode);
                        if (colonLoc < line.length() - 1) {
                            // there are properties on this line; parse them until we get to either the closing brace
                            // or the end of the line
                            line = line.substring(colonLoc + 1);
                            line = line.trim();
                            // The new node is now the top of objStack, so parseProperties attaches
                            // the values to it.
                            state = parseProperties(line, state, objStack, completedStack, true, lineNum);
                        } else {
                            // Nothing follows the colon, so this block's values or its brace come
                            // on later lines.
                            state = 1;
                        }
                    } else {
                        // Error, colon comes after semicolon
                        state = -1;
                        break;
                    }
                } else {
                    // Error, no colon on a line starting with a letter
                    SysLog.writeD("parseFBXObjectToStack: Error parsing line [" + lineNum + "],[" + line + "]");
                    state = -1;
                    break;
                }
            } else if (line.startsWith("{")) {
                // A lone "{" returns state 0, so the next line is read as the start of a child
                // block.
                if (line.length() > 1) {
                    line = line.substring(1);
                    line = line.trim();
                } else {
                    state = 0;
                    break;
                }
            } else {
                // Error, invalid character
                SysLog.writeD("parseFBXObjectToStack: Error parsing line [" + lineNum + "],[" + line + "]");
                state = -1;
                break;
            }
            if (foundName) {
                break;
            }
        }
        return state;
    }

    /**
     * Checks for a closing brace.
     *
     * @param orphan True if the current object may also be ended by a new block name instead of a closing brace.
     * @return The new state. Will be -1 for errors, or the state after the closing brace or new block otherwise.
     */
    private static int checkObjectFinished(String line, int state, ArrayList<FbxNode> objStack, ArrayList<FbxNode> completedStack, boolean orphan, int lineNum) {
        // A line that starts with a comment returns the state unchanged.
        if (!line.startsWith(";")) {
            // Non-orphan mode accepts only a closing brace and pops nothing. Any text after the
            // brace is passed to parseProperties.
            if (!orphan) {
                if (line.startsWith("}")) {
                    if (line.length() > 1) {
                        line = line.substring(1);
                        line = line.trim();
                        state = parseProperties(line, state, objStack, completedStack, false, lineNum);
                    } else {
                        state = 1;
                    }
                } else {
                    // Error, no closing brace
                    SysLog.writeD("checkFBXObjectFinished: Error parsing line [" + lineNum + "],[" + line + "] (should be a closing brace)");
                    state = -1;
                }
            } else {
                FbxNode lastNode;
                // A new block name ends the current top node. That node joins its parent's
                // children or, with no parent left, completedStack. The same line then starts the
                // new block through parseObjectStart.
                if (Character.isLetter(line.charAt(0))) {
                    lastNode = peekLast(objStack);
                    if (lastNode != null) {
                        removeLast(objStack);
                        FbxNode nextNode = peekLast(objStack);
                        if (nextNode != null) {
                            nextNode.children.add(lastNode);
                        } else {
                            completedStack.add(lastNode);
                        }
                        if (line.length() > 0) {
                            state = parseObjectStart(line, state, objStack, completedStack, lineNum);
                        } else {
                            state = 0;
                        }
                        return state;
                    }
                } else if (line.startsWith("}")) {
                    // A closing brace pops the top node in the same way. A bare brace leaves state
                    // 1, so the enclosing block can take more lines. Text after the brace is read
                    // by parseProperties.
                    lastNode = peekLast(objStack);
                    if (lastNode != null) {
                        removeLast(objStack);
                        FbxNode nextNode = peekLast(objStack);
                        if (nextNode != null) {
                            nextNode.children.add(lastNode);
                        } else {
                            completedStack.add(lastNode);
                        }
                        if (line.length() > 1) {
                            line = line.substring(1);
                            line = line.trim();
                            state = parseProperties(line, state, objStack, completedStack, false, lineNum);
                        } else {
                            state = 1;
                        }
                        return state;
                    }
                }
                // Error, no last node
                SysLog.writeD("checkFBXObjectFinished: Error parsing line [" + lineNum + "],[" + line + "]");
                state = -1;
            }
        }
        return state;
    }

    /**
     * Parses properties from a line. The properties must be contained within an object already.
     *
     * @param line a String with at least one character
     * @return The new state. Returns 1 once the properties run to the end of the line, the state of the parsed
     *         remainder if a block starts or another block name follows, or -1 on errors.
     */

    private static int parseProperties(String line, int state, ArrayList<FbxNode> objStack, ArrayList<FbxNode> completedStack, boolean expectStartingComma, int lineNum) {
        // retState stays 0 for a lone "{", so the next line is read as a new block start.
        int retState = 0; // can return early, otherwise set to 1 at the end
        // Values go to the innermost open block. With an empty stack they are dropped and state 1
        // is still returned.
        FbxNode lastNode = peekLast(objStack);
        // From loadFBX, expectStartingComma is false, so a line continuing the values must begin
        // with a comma. An example is ",4,5,6" after "Vertices: 1,2,3". Any other line is tried as
        // an opening brace, a block end or a sibling name.
        if (!expectStartingComma && !line.startsWith(",")) {
            // error checking for properties not starting with comma, and then whether it's ending object successfully
            if (line.startsWith("{")) {
                // Object is starting in mid-properties
                if (line.length() > 1) {
                    line = line.substring(1);
                    line = line.trim();
                    retState = parseObjectStart(line, state, objStack, completedStack, lineNum);
                }
            } else {
                retState = checkObjectFinished(line, state, objStack, completedStack, true, lineNum);
            }
        } else {
            if (lastNode != null) {
                String currProp = "";
                int lettersPos = 0;
                int lineLen = line.length();
                boolean inQuotations = false;
                if (line.startsWith(",")) {
                    // ignore a leading comma
                    lettersPos = 1;
                }
                // Iterate over all characters in line
                while (lettersPos < lineLen) {
                    // lettersPos moves forward one character at a time, and the quote branch
                    // advances it by itself past the closing quote.
                    char currChar = line.charAt(lettersPos);
                    ++lettersPos;
                    // Whitespace after a value ends the value list on this line: the value is
                    // stored, and the trimmed rest must be a brace or a new block name. Leading
                    // spaces, and spaces after a comma, are skipped because currProp is empty and
                    // no quote is open.
                    if (Character.isWhitespace(currChar)) {
                        if (currProp.contentEquals("") && !inQuotations) {
                            continue;
                        }
                        // Empty properties should be ignored, unless it's a string
                        lastNode.properties.add(currProp);
                        currProp = "";
                        // Ignore whitespace, and check the line to see if another block starts or another block
                        // name follows
                        line = line.substring(lettersPos);
                        line = line.trim();
                        if (!line.contentEquals("")) {
                            // For the line Model: "M", "Mesh" {, the rest after the space is the
                            // single character "{", so 0 is returned and the next line opens a
                            // child block. A longer rest is parsed as a block start on the same
                            // line.
                            if (line.startsWith("{")) {
                                if (line.length() > 1) {
                                    line = line.substring(1);
                                    line = line.trim();
                                    retState = parseObjectStart(line, state, objStack, completedStack, lineNum);
                                }
                                return retState;
                            }
                            // Any other text after the space must begin a new block name.
                            return parseObjectStart(line, state, objStack, completedStack, lineNum);
                        }
                        // nothing follows the property on this line
                        return 1;
                    } else if (currChar == '{') {
                        // Found an opening brace in the middle of the properties. Properties here should be ignored and the
                        // object parsing should be started.
                        if (!currProp.contentEquals("") || inQuotations) {
                            // A value directly before the brace is kept. An empty value is kept
                            // only if it was quoted.
                            lastNode.properties.add(currProp);
                        }
                        // A brace with nothing after it returns 0, so the next line opens the
                        // child block.
                        line = line.substring(lettersPos);
                        line = line.trim();
                        if (!line.contentEquals("")) {
                            retState = parseObjectStart(line, state, objStack, completedStack, lineNum);
                        }
                        return retState;
                    } else if (currChar == ';') {
                        // the rest of the line is a comment
                        break;
                    } else if (currChar == ',') {
                        // Adds property on comma
                        lastNode.properties.add(currProp);
                        currProp = "";
                        // the next property starts unquoted
                        inQuotations = false;
                    } else if (currChar == '"') {
                        // Read up to the closing quotes; a backslash escapes the next character.
                        boolean closedQuotes = false;
                        // inQuotations lets a quoted empty string still be stored as a value when
                        // that value ends.
                        inQuotations = true;
                        // Characters between the quotes, including commas and spaces, are copied
                        // as they are. A backslash copies the character after it, so the quoted
                        // text a\"b yields a"b.
                        while (lettersPos < lineLen) {
                            char quoteChar = line.charAt(lettersPos);
                            ++lettersPos;
                            if (quoteChar == '"') {
                                closedQuotes = true;
                                break;
                            } else if (quoteChar == '\\' && lettersPos < lineLen - 1) {
                                quoteChar = line.charAt(lettersPos);
                                ++lettersPos;
                                currProp += quoteChar;
                            } else {
                                // include everything else
                                currProp += quoteChar;
                            }
                        }
                        // An unclosed quote fails the whole line with -1.
                        if (!closedQuotes) {
                            SysLog.writeD("parseFBXObjectProperties: Missing end quotes for line [" + lineNum + "],[" + line + "]");
                            return -1;
                        }
                    } else {
                        currProp += currChar;
                    }
                }

                // After a ";" or the end of the line, the last value is stored. A trailing comma,
                // as in "1,2," for a list continued on the next line, leaves currProp empty, so no
                // extra value is added.
                if (!currProp.contentEquals("") || inQuotations) {
                    // Property was ended by a semicolon or the end of the line; add it as the last property.
                    lastNode.properties.add(currProp);
                }
            }
            retState = 1;
        }

        return retState;
    }

    /**
     * Looks under root nodes named Objects, in any case, for Model children whose second value is
     * Mesh. From them it gathers vertices, indices, normals and UVs, plus the local transform.
     * Each field comes from the first node that supplies it. The search moves on to further Model
     * nodes until all four arrays are set. Returns null if any array is missing, a polygon has
     * fewer than 3 or more than 4 corners, or the UVs are fewer than two per index entry.
     */
    private static Mesh.Data buildMeshData(ArrayList<FbxNode> rootNodes) {
        // Iterate over top-level objects until a model node is found
        float[] vertices = null;
        // Normals are kept as signed bytes, each component scaled by 127.
        byte[] normals = null;
        float[] texCoords = null;
        int[] toIndices = null;
        Vector3 translation = null;
        Vector3 rotation = null;
        Vector3 scale = null;
        SysLog.writeD("Construct mesh data from FBX");

        // Every root block is visited until all four arrays have been found.
        for (FbxNode currNode : rootNodes) {
            if (currNode != null) {
                SysLog.writeD("Checking object [" + currNode.name + "]");
            }
            // Only a root named "objects", compared in lower case, is searched.
            if (currNode != null && currNode.name != null && currNode.name.toLowerCase(Locale.ENGLISH).contentEquals("objects")) {
                // Look for objects with a name of model, which is the base node used to identify a mesh
                SysLog.writeD("Found Objects, checking children");
                for (FbxNode modelNode : currNode.children) {
                    if (modelNode != null) {
                        SysLog.writeD("Checking Objects model [" + modelNode.name + "]");
                    }
                    if (modelNode != null && modelNode.name != null && modelNode.name.toLowerCase(Locale.ENGLISH).contentEquals("model")) {
                        SysLog.writeD("Model has [" + modelNode.properties.size() + "] properties");
                        // Check for a mesh node; there can be other node types
                        if (modelNode.properties.size() > 1) {
                            String secondProperty = modelNode.properties.get(1);
                            SysLog.writeD("Second property is [" + secondProperty + "] (first is [" + modelNode.properties.get(0) + "])");
                            if (secondProperty != null && secondProperty.toLowerCase(Locale.ENGLISH).contentEquals("mesh")) {
                                // Model is a mesh; start parsing its sub-properties checking each property
                                SysLog.writeD("Found a mesh, checking children");
                                for (FbxNode meshProperty : modelNode.children) {
                                    if (meshProperty != null) {
                                        SysLog.writeD("Checking mesh property [" + meshProperty.name + "]");
                                    }
                                    if (meshProperty == null || meshProperty.name == null) {
                                        continue;
                                    } else if ((translation == null || rotation == null || scale == null) && meshProperty.name.toLowerCase(Locale.ENGLISH).startsWith("properties")) {
                                        // get translation, rotation, and scale; must check all properties
                                        SysLog.writeD("Checking [" + meshProperty.name + "] children");
                                        // Any child whose name begins with "properties" is
                                        // searched for transforms while one of the three is still
                                        // unset.
                                        for (FbxNode propertyNode : meshProperty.children) {
                                            // A Property node needs at least six values. For "Lcl
                                            // Translation", "Lcl Translation", "A+", 1, 2, 3 the
                                            // translation becomes (1, 2, 3).
                                            if (propertyNode != null && propertyNode.name != null && propertyNode.name.toLowerCase(Locale.ENGLISH).contentEquals("property") && propertyNode.properties.size() > 5) {
                                                // the x, y and z values are expected at properties 3 to 5
                                                String propertyName = propertyNode.properties.get(0);
                                                SysLog.writeD("Checking property [" + propertyName + "]");
                                                if (propertyName != null && propertyName.toLowerCase(Locale.ENGLISH).contentEquals("lcl translation")) {
                                                    try {
                                                        translation = new Vector3(Float.parseFloat(propertyNode.properties.get(3)), Float.parseFloat(propertyNode.properties.get(4)), Float.parseFloat(propertyNode.properties.get(5)));
                                                        SysLog.writeD("Got translation " + translation.toString());
                                                    } catch (Exception e) {
                                                        translation = null;
                                                        SysLog.writeD("Null translation [" + propertyNode.properties.get(3) + ", " + propertyNode.properties.get(4) + ", " + propertyNode.properties.get(5) + "]");
                                                    }
                                                } else if (propertyName != null && propertyName.toLowerCase(Locale.ENGLISH).contentEquals("lcl rotation")) {
                                                    try {
                                                        rotation = new Vector3(Float.parseFloat(propertyNode.properties.get(3)), Float.parseFloat(propertyNode.properties.get(4)), Float.parseFloat(propertyNode.properties.get(5)));
                                                        SysLog.writeD("Got rotation " + rotation.toString());
                                                    } catch (Exception e) {
                                                        rotation = null;
                                                        SysLog.writeD("Null rotation [" + propertyNode.properties.get(3) + ", " + propertyNode.properties.get(4) + ", " + propertyNode.properties.get(5) + "]");
                                                    }
                                                } else if (propertyName != null && propertyName.toLowerCase(Locale.ENGLISH).contentEquals("lcl scaling")) {
                                                    try {
                                                        scale = new Vector3(Float.parseFloat(propertyNode.properties.get(3)), Float.parseFloat(propertyNode.properties.get(4)), Float.parseFloat(propertyNode.properties.get(5)));
                                                        SysLog.writeD("Got scale " + scale.toString());
                                                    } catch (Exception e) {
                                                        scale = null;
                                                        SysLog.writeD("Null scale [" + propertyNode.properties.get(3) + ", " + propertyNode.properties.get(4) + ", " + propertyNode.properties.get(5) + "]");
                                                    }
                                                }
                                            }
                                        }
                                    } else if (vertices == null && meshProperty.name.toLowerCase(Locale.ENGLISH).contentEquals("vertices")) {
                                        // expecting x y z for each vertex
                                        SysLog.writeD("Entering [" + meshProperty.properties.size() + "] vertices");
                                        // Positions are stored as one flat float per value: x, y,
                                        // z of vertex 0, then of vertex 1, and so on. A value that
                                        // does not parse becomes 0.
                                        vertices = new float[meshProperty.properties.size()];
                                        String vertexProperty;
                                        for (int i = 0; i < meshProperty.properties.size(); ++i) {
                                            vertexProperty = meshProperty.properties.get(i);
                                            try {
                                                vertices[i] = Float.parseFloat(vertexProperty);
                                            } catch (Exception e) {
                                                vertices[i] = 0;
                                            }
                                        }
                                    } else if (toIndices == null && meshProperty.name.toLowerCase(Locale.ENGLISH).contentEquals("polygonvertexindex")) {
                                        // a negative index marks the last vertex of a polygon
                                        SysLog.writeD("Entering [" + meshProperty.properties.size() + "] indices");
                                        // Indices keep their signs here. Polygons are split at the
                                        // negative ones further down.
                                        toIndices = new int[meshProperty.properties.size()];
                                        String indicesProperty;
                                        for (int i = 0; i < meshProperty.properties.size(); ++i) {
                                            indicesProperty = meshProperty.properties.get(i);
                                            try {
                                                toIndices[i] = Integer.parseInt(indicesProperty);
                                            } catch (Exception e) {
                                                toIndices[i] = 0;
                                            }
                                        }
                                    } else if (normals == null && meshProperty.name.toLowerCase(Locale.ENGLISH).contentEquals("layerelementnormal")) {
                                        // read in the normal values (3x floats per normal)
                                        SysLog.writeD("Checking normals children");
                                        for (FbxNode normalChild : meshProperty.children) {
                                            if (normalChild != null) {
                                                SysLog.writeD("Checking normals child [" + normalChild.name + "]");
                                            }
                                            if (normalChild != null && normalChild.name != null && normalChild.name.toLowerCase(Locale.ENGLISH).contentEquals("normals")) {
                                                SysLog.writeD("Entering [" + normalChild.properties.size() + "] normals");
                                                // Normals exist
                                                normals = new byte[normalChild.properties.size()];
                                                String normalProperty;
                                                for (int i = 0; i < normalChild.properties.size(); ++i) {
                                                    normalProperty = normalChild.properties.get(i);
                                                    try {
                                                        // For example, 1.0 becomes 127, and -0.5 becomes -63
                                                        // because the cast drops the fraction.
                                                        normals[i] = (byte) (Float.parseFloat(normalProperty) * 127.0f);
                                                    } catch (Exception e) {
                                                        normals[i] = 0;
                                                    }
                                                }
                                                // Only the first Normals child is read.
                                                break;
                                            }
                                        }
                                    } else if (texCoords == null && meshProperty.name.toLowerCase(Locale.ENGLISH).contentEquals("layerelementuv")) {
                                        // read in the UV values
                                        SysLog.writeD("Checking UV children");
                                        for (FbxNode uvChild : meshProperty.children) {
                                            if (uvChild != null) {
                                                SysLog.writeD("Checking UV child [" + uvChild.name + "]");
                                            }
                                            // Only the first UV child is read, since texCoords is
                                            // no longer null after it.
                                            if (uvChild != null && uvChild.name != null && texCoords == null && uvChild.name.toLowerCase(Locale.ENGLISH).contentEquals("uv")) {
                                                SysLog.writeD("Entering [" + uvChild.properties.size() + "] tex coords");
                                                texCoords = new float[uvChild.properties.size()];
                                                String uvProperty;
                                                for (int i = 0; i < uvChild.properties.size(); ++i) {
                                                    uvProperty = uvChild.properties.get(i);
                                                    try {
                                                        texCoords[i] = Float.parseFloat(uvProperty);
                                                    } catch (Exception e) {
                                                        texCoords[i] = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The search moves on to further Model nodes only while one of the four arrays
                    // is still missing. Transforms alone do not keep it going.
                    if (vertices != null && normals != null && texCoords != null && toIndices != null) {
                        // all fields found, stop looking
                        break;
                    }
                }
            }
            if (vertices != null && normals != null && texCoords != null && toIndices != null) {
                // all fields found, stop looking
                break;
            }
        }

        if (vertices != null && normals != null && texCoords != null && toIndices != null) {
            // create a mesh
            SysLog.writeD("Found all fields, creating new mesh data!");
            short[] fromIndices = null;
            int numVertices;
            // Positions are scaled, then rotated, then moved, so the offset is applied last and is
            // not itself scaled or rotated. Each step leaves a trailing group of fewer than three
            // floats as it is.
            if (scale != null) {
                // Perform scale
                for (int i = 0; i < vertices.length; i += 3) {
                    if (i < vertices.length - 2) {
                        vertices[i] = vertices[i] * scale.x;
                        vertices[i + 1] = vertices[i + 1] * scale.y;
                        vertices[i + 2] = vertices[i + 2] * scale.z;
                    }
                }
            }
            if (rotation != null) {
                // Perform rotation; apply x rotation, then y, then z...
                Vector3 currVector;
                Vector3 currNormal;
                for (int i = 0; i < vertices.length; i += 3) {
                    if (i < vertices.length - 2) {
                        currVector = new Vector3(vertices[i], vertices[i + 1], vertices[i + 2]);
                        // The normal is read at the same offset i as the position, converted back
                        // from bytes by dividing by 127. When the normals array is too short at i,
                        // only the position is rotated.
                        if (i < normals.length - 2) {
                            currNormal = new Vector3(((float) normals[i]) / 127.0f, ((float) normals[i + 1]) / 127.0f, ((float) normals[i + 2]) / 127.0f);
                        } else {
                            currNormal = null;
                        }
                        // The matrix is reset to identity and built for one axis at a time, x,
                        // then y, then z. Each rotation is applied to the running vector and
                        // normal in turn.
                        Matrix4 rotMatrix = new Matrix4();
                        for (int rotDex = 0; rotDex < 3; ++rotDex) {
                            rotMatrix.setIdentity();
                            if (rotDex == 0) {
                                rotMatrix.createRotation(rotation.x, 1.0f, 0.0f, 0.0f);
                            } else if (rotDex == 1) {
                                rotMatrix.createRotation(rotation.y, 0.0f, 1.0f, 0.0f);
                            } else {
                                rotMatrix.createRotation(rotation.z, 0.0f, 0.0f, 1.0f);
                            }
                            Matrix4.vectorMultiply(currVector, currVector, rotMatrix);
                            if (currNormal != null) {
                                Matrix4.vectorMultiply(currNormal, currNormal, rotMatrix);
                            }
                        }
                        vertices[i] = currVector.x;
                        vertices[i + 1] = currVector.y;
                        vertices[i + 2] = currVector.z;
                        if (currNormal != null) {
                            normals[i] = (byte) (currNormal.x * 127.0f);
                            normals[i + 1] = (byte) (currNormal.y * 127.0f);
                            normals[i + 2] = (byte) (currNormal.z * 127.0f);
                        }
                    }
                }
            }
            if (translation != null) {
                // Perform translation
                for (int i = 0; i < vertices.length; i += 3) {
                    if (i < vertices.length - 2) {
                        vertices[i] = vertices[i] + translation.x;
                        vertices[i + 1] = vertices[i + 1] + translation.y;
                        vertices[i + 2] = vertices[i + 2] + translation.z;
                    }
                }
            }
            // Count polygons and indices
            ArrayList<Float> newTexCoords = new ArrayList<>();
            ArrayList<Integer> newIndices = new ArrayList<>();
            int startPoly = 0;
            int endPoly;

            // A negative entry closes the polygon that began at startPoly. Example: 0, 1, -3 is a
            // triangle of vertices 0, 1 and 2, since ~(-3) is 2. Entries after the last negative
            // one form no polygon and are dropped.
            for (endPoly = 0; endPoly < toIndices.length; ++endPoly) {
                if (toIndices[endPoly] < 0) {
                    numVertices = endPoly - startPoly + 1;
                    // UV pairs are looked up by position in the index list, so every entry up to
                    // endPoly needs two floats. For example, six entries need twelve UV floats,
                    // and fewer makes this method return null.
                    if (numVertices < 3) {
                        // Polygon with less than 3 vertices
                        return null;
                    } else if (texCoords.length < ((endPoly + 1) << 1)) {
                        // An indexed UV layer holds fewer values, and is not read
                        return null;
                    } else if (numVertices == 3) {
                        // UVs are looked up by position in the index list, two floats per
                        // position. For a triangle ending at endPoly 5, the corners are positions
                        // 3, 4 and 5, which read texCoords[6] to texCoords[11].
                        newTexCoords.add(texCoords[((endPoly - numVertices + 1) << 1)]);
                        newTexCoords.add(texCoords[((endPoly - numVertices + 1) << 1) + 1]);
                        newTexCoords.add(texCoords[((endPoly - numVertices + 2) << 1)]);
                        newTexCoords.add(texCoords[((endPoly - numVertices + 2) << 1) + 1]);
                        newTexCoords.add(texCoords[((endPoly - numVertices + 3) << 1)]);
                        newTexCoords.add(texCoords[((endPoly - numVertices + 3) << 1) + 1]);

                        // Entries before the closing one are non-negative, because a negative
                        // entry would have closed the polygon earlier, so Math.abs leaves them
                        // unchanged. The closing entry is turned back into its index with ~.
                        newIndices.add(Math.abs(toIndices[endPoly - numVertices + 1]));
                        newIndices.add(Math.abs(toIndices[endPoly - numVertices + 2]));
                        newIndices.add(~toIndices[endPoly - numVertices + 3]);
                    } else if (numVertices == 4) {
                        // Make quad into 2 triangles
                        // Triangle 1: 0 -> 1 -> 2
                        newTexCoords.add(texCoords[((endPoly - numVertices + 1) << 1)]);
                        newTexCoords.add(texCoords[((endPoly - numVertices + 1) << 1) + 1]);
                        newTexCoords.add(texCoords[((endPoly - numVertices + 2) << 1)]);
                        newTexCoords.add(texCoords[((endPoly - numVertices + 2) << 1) + 1]);
                        newTexCoords.add(texCoords[((endPoly - numVertices + 3) << 1)]);
                        newTexCoords.add(texCoords[((endPoly - numVertices + 3) << 1) + 1]);

                        // Example: the quad 4, 5, 6, -8 becomes the triangles 4, 5, 6 and 6, 7, 4.
                        // Each triangle corner takes the UV pair of its own index entry.
                        newIndices.add(Math.abs(toIndices[endPoly - numVertices + 1]));
                        newIndices.add(Math.abs(toIndices[endPoly - numVertices + 2]));
                        newIndices.add(Math.abs(toIndices[endPoly - numVertices + 3]));

                        // Triangle 2: 2 -> 3 -> 0
                        newTexCoords.add(texCoords[((endPoly - numVertices + 3) << 1)]);
                        newTexCoords.add(texCoords[((endPoly - numVertices + 3) << 1) + 1]);
                        newTexCoords.add(texCoords[((endPoly - numVertices + 4) << 1)]);
                        newTexCoords.add(texCoords[((endPoly - numVertices + 4) << 1) + 1]);
                        newTexCoords.add(texCoords[((endPoly - numVertices + 1) << 1)]);
                        newTexCoords.add(texCoords[((endPoly - numVertices + 1) << 1) + 1]);

                        newIndices.add(Math.abs(toIndices[endPoly - numVertices + 3]));
                        newIndices.add(~toIndices[endPoly - numVertices + 4]);
                        newIndices.add(Math.abs(toIndices[endPoly - numVertices + 1]));
                    } else {
                        // Creating more triangles not supported
                        SysLog.writeD("Found polygon with [" + numVertices + "]!");
                        return null;
                    }
                    // The next polygon starts right after the closing entry.
                    startPoly = endPoly + 1;
                }
            }

            // Create arrays from lists
            texCoords = new float[newTexCoords.size()];
            fromIndices = new short[newIndices.size()];
            // newTexCoords holds two floats per index entry, so one loop fills both arrays.
            // shortValue keeps the low 16 bits, so an index of 32768 or more turns negative.
            for (int i = 0; i < fromIndices.length; ++i) {
                texCoords[i * 2] = newTexCoords.get(i * 2);
                texCoords[i * 2 + 1] = newTexCoords.get(i * 2 + 1);
                fromIndices[i] = newIndices.get(i).shortValue();
            }

            // Positions and normals are passed in as transformed. The UVs and indices are the
            // rebuilt per-triangle lists.
            Mesh.Data myData = new Mesh.Data(vertices, normals, null, null, null, texCoords, null, fromIndices, 1);
            return myData;
        } else {
            return null;
        }
    }

    /**
     * Returns null on an empty stack. Callers use that to end the fold of open blocks or to detect
     * that no block is open.
     */
    private static FbxNode peekLast(ArrayList<FbxNode> stack) {
        if (stack.size() > 0) {
            return stack.get(stack.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * Does nothing on an empty stack.
     */
    private static void removeLast(ArrayList<FbxNode> stack) {
        if (stack.size() > 0) {
            stack.remove(stack.size() - 1);
        }
    }
}
