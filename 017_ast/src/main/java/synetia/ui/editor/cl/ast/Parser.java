/*
 * Turns source text into an Ast in three stages: the tokenizer yields tokens, the preprocessor
 * groups them into statements, and process walks each statement once. For each statement it may
 * open a subroutine, adds any parameters, variable, file, comment or labels to the Ast, and
 * appends the statement to the open subroutine until an ENDSUBR statement closes it. The readers
 * share one iterator over a statement's tokens and advance it as they consume parenthesised values
 * and comments. The order of calls therefore decides which tokens each reader sees.
 */
package synetia.ui.editor.cl.ast;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class Parser {
    /**
     * Both helpers are created once per Parser and reused across parse calls.
     */
    private Tokenizer tokenizer = new Tokenizer();
    private Preprocessor preprocessor = new Preprocessor();

    /**
     * The raw token list is attached after processing, so the Ast exposes every token as well as
     * the structure; tokenizer exceptions pass straight out.
     */
    public Ast parse(String text) throws Exception {
        List<AbstractToken> tokens = tokenizer.tokenize(text);
        List<Statement> statements = preprocessor.process(tokens);
        Ast ast = process(statements);
        ast.setTokens(tokens);
        return ast;
    }

    private Ast process(List<Statement> statements) {
        Ast ast = new Ast();
        // Non-null while a subroutine is open; a SUBR inside an open subroutine does not open a
        // new one because the check requires null.
        Subroutine subroutine = null;

        for (Statement st : statements) {
            if (subroutine == null && isSubroutineStart(st)) {
                subroutine = new Subroutine();
                AbstractToken nameToken = parseSubroutineName(st);
                subroutine.setNameToken(nameToken);
                ast.addSubroutine(subroutine);
            }
            // Declarations are extracted for every statement, inside a subroutine or not, so those
            // in subroutine bodies also reach the Ast.
            try {
                parseStatement(st, ast);
            } catch (NoSuchElementException e) {
                // a statement that ends early (still being typed) declares nothing
            }
            // The SUBR statement itself is added, because subroutine was set just above, and the
            // ENDSUBR statement is added before the subroutine is closed.
            if (subroutine != null) {
                subroutine.addStatement(st);
                if (isSubroutineEnd(st)) {
                    subroutine = null;
                }
            }
        }
        return ast;
    }

    private AbstractToken parseSubroutineName(Statement st) {
        Iterator<AbstractToken> iterator = st.list().iterator();
        AbstractToken token;
        while (iterator.hasNext()) {
            token = iterator.next();
            if ("/*".equals(token.value)) {
                skipComment(iterator);
                continue;
            }
            if ("SUBR".equalsIgnoreCase(token.value)) {
                // A SUBR without a name ends the statement early.
                try {

                    token = iterator.next();

                    // Name follows SUBR directly
                    if ( ! "SUBR".equalsIgnoreCase(token.value)) {
                        return token;

                    // Found "SUBR SUBR"
                    } else {
                        token = iterator.next();

                        // Found "SUBR SUBR ("
                        if ("(".equalsIgnoreCase(token.value)) {
                            // Return name after open paren
                            return iterator.next();
                        }
                    }
                } catch (NoSuchElementException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private boolean isSubroutineStart(Statement st) {
        Iterator<AbstractToken> iterator = st.list().iterator();
        AbstractToken token;
        while (iterator.hasNext()) {
            token = iterator.next();
            if ("/*".equals(token.value)) {
                skipComment(iterator);
                continue;
            }
            if ("//".equals(token.value) || "?".equals(token.value) || token.value.equals(":")) {
                continue;
            }
            if ("SUBR".equalsIgnoreCase(token.value)) {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Same scan as isSubroutineStart, but the first meaningful token must be ENDSUBR.
     */
    private boolean isSubroutineEnd(Statement st) {
        Iterator<AbstractToken> iterator = st.list().iterator();
        AbstractToken token;
        while (iterator.hasNext()) {
            token = iterator.next();
            if ("/*".equals(token.value)) {
                skipComment(iterator);
                continue;
            }
            if ("//".equals(token.value) || "?".equals(token.value) || token.value.equals(":")) {
                continue;
            }
            if ("ENDSUBR".equalsIgnoreCase(token.value)) {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Scans until the first token that starts a known construct, handles it and stops, so each
     * statement yields at most one parameter list, declaration or comment. Labels found before
     * that point are still recorded, and unrecognised tokens are passed over.
     */
    private void parseStatement(Statement st, Ast ast) {
        ListIterator<AbstractToken> iterator = st.list().listIterator();
        AbstractToken token;
        while (iterator.hasNext()) {
            token = iterator.next();
            if ("//".equals(token.value) || "?".equals(token.value)) {
                continue;
            } else if (token.value.equals(":")) {
                token = iterator.previous();
                if (iterator.hasPrevious()) {
                    token = iterator.previous();
                    ast.addLabel(new Label(token));
                    token = iterator.next();
                }
                token = iterator.next();
                continue;
            } else if ("PGM".equalsIgnoreCase(token.value) && iterator.previousIndex() == 0) {
                parseParameters(st, ast);
                break;
            } else if ("ENDPGM".equalsIgnoreCase(token.value)) {
                continue;
            } else if ("DCL".equalsIgnoreCase(token.value)) {
                parseVariableDeclaration(st, ast);
                break;
            } else if ("DCLF".equalsIgnoreCase(token.value)) {
                parseFileDeclaration(st, ast);
                break;
            } else if ("/*".equals(token.value)) {
                ast.addComment(new Comment(st));
                break;
            } else if ("/**".equals(token.value)) {
                ast.addComment(new Comment(st));
                break;
            }
        }
    }

    private void parseParameters(Statement st, Ast ast) {
        Iterator<AbstractToken> iterator = st.list().iterator();
        AbstractToken token;
        while (iterator.hasNext()) {
            token = iterator.next();
            if ("/*".equals(token.value)) {
                skipComment(iterator);
                continue;
            }
            if (token.value.startsWith("&")) {
                ast.addParameter(new Parameter(st, token));
            }
        }
    }

    private void skipComment(Iterator<AbstractToken> iterator) {
        AbstractToken token;
        while (iterator.hasNext()) {
            token = iterator.next();
            if ("*/".equals(token.value)) {
                break;
            }
        }
    }

    /**
     * Reads a DCLF statement in keyword form, positional form or a mix. FILE, RCDFMT and OPNID
     * take their parenthesised values, and the four other listed keywords have their values
     * skipped. Every keyword except FILE switches off positional reading, so positional values are
     * read only before such a keyword.
     */
    private void parseFileDeclaration(Statement st, Ast ast) {
        File f = new File();
        f.setStatement(st);
        Iterator<AbstractToken> iterator = st.list().iterator();
        AbstractToken token;
        while (iterator.hasNext()) {
            token = iterator.next();
            if ("//".equals(token.value) || "?".equals(token.value)) {
                continue;
            } else if (token.value.equals(":")) {
                continue;
            } else if ("/*".equals(token.value)) {
                skipComment(iterator);
                continue;
            } else if ("DCLF".equalsIgnoreCase(token.value)) {
                // Positional slots: 0 is the file or a qualified name, 1 the record format, 2 the
                // open id; positional tokens after those are ignored.
                boolean shortDeclarationTypeOn = true;
                int numberShortDeclarations = 0;
                while (iterator.hasNext()) {
                    token = iterator.next();
                    if ("/*".equals(token.value)) {
                        skipComment(iterator);
                        continue;
                    } else if ("FILE".equalsIgnoreCase(token.value)) {
                        // getParameterValues returns null when "(" is missing.
                        List<AbstractToken> valueTokens = getParameterValues(iterator);
                        // One value is the file; two values with the slash first give only the
                        // file, and with the slash second only the library; three or more are read
                        // as library, slash, file, e.g. (MYLIB / CUSTF).
                        if (valueTokens == null) {
                            continue;
                        } else if (valueTokens.size() == 1) {
                            f.setFileToken(valueTokens.get(0));
                        } else if (valueTokens.size() == 2 && valueTokens.get(0).value.equals("/")) {
                            f.setFileToken(valueTokens.get(1));
                        } else if (valueTokens.size() == 2 && valueTokens.get(1).value.equals("/")) {
                            f.setLibraryToken(valueTokens.get(0));
                        } else if (valueTokens.size() > 2) {
                            f.setLibraryToken(valueTokens.get(0));
                            f.setFileToken(valueTokens.get(2));
                        }
                        continue;
                    } else if ("RCDFMT".equalsIgnoreCase(token.value)) {
                        AbstractToken valueToken = getParameterValue(iterator);
                        f.setRecordFormatToken(valueToken);
                        shortDeclarationTypeOn = false;
                        continue;
                    } else if ("OPNID".equalsIgnoreCase(token.value)) {
                        AbstractToken valueToken = getParameterValue(iterator);
                        f.setOpenIdToken(valueToken);
                        shortDeclarationTypeOn = false;
                        continue;
                    } else if ("ALWVARLEN".equalsIgnoreCase(token.value)) {
                        skipParameter(iterator);
                        shortDeclarationTypeOn = false;
                        continue;
                    } else if ("ALWNULL".equalsIgnoreCase(token.value)) {
                        skipParameter(iterator);
                        shortDeclarationTypeOn = false;
                        continue;
                    } else if ("ALWGRAPHIC".equalsIgnoreCase(token.value)) {
                        skipParameter(iterator);
                        shortDeclarationTypeOn = false;
                        continue;
                    } else if ("DCLBINFLD".equalsIgnoreCase(token.value)) {
                        skipParameter(iterator);
                        shortDeclarationTypeOn = false;
                        continue;
                    } else if (shortDeclarationTypeOn) {
                        // After the first positional token, a slash means that token was the
                        // library. It moves to the library slot and the counter steps back, so the
                        // next token becomes the file. E.g. MYLIB / CUSTF: MYLIB is first set as
                        // the file, the slash moves it to the library, and CUSTF then replaces the
                        // file.
                        if (numberShortDeclarations == 1 && f.getLibraryToken() == null && "/".equals(token.value)) {
                            numberShortDeclarations--;
                            f.setLibraryToken(f.getFileToken());
                            continue;
                        }
                        switch (numberShortDeclarations) {
                            case 0:
                                if (f.getFileToken() == null) {
                                    f.setFileToken(token);
                                } else if (f.getLibraryToken() == null) {
                                    f.setLibraryToken(token);
                                } else {
                                    f.setFileToken(token);
                                }
                                numberShortDeclarations++;
                                continue;
                            case 1:
                                f.setRecordFormatToken(token);
                                numberShortDeclarations++;
                                continue;
                            case 2:
                                f.setOpenIdToken(token);
                                numberShortDeclarations++;
                                continue;
                            default:
                                continue;
                        }
                    }
                }
            }
        }
        // Only declarations that yielded a file name reach the Ast.
        if (f.getFile() != null) {
            ast.addFile(f);
        }
    }

    /**
     * Reads a DCL statement in keyword form or in positional form: name, type, length. VAR and
     * TYPE take one parenthesised value, LEN takes a length and optional decimal positions, and
     * five other listed keywords have their values skipped. Every keyword switches off positional
     * reading.
     */
    private void parseVariableDeclaration(Statement st, Ast ast) {
        Variable v = new Variable();
        v.setStatement(st);
        Iterator<AbstractToken> iterator = st.list().iterator();
        AbstractToken token;
        while (iterator.hasNext()) {
            token = iterator.next();
            if ("//".equals(token.value) || "?".equals(token.value)) {
                continue;
            } else if (token.value.equals(":")) {
                continue;
            } else if ("/*".equals(token.value)) {
                skipComment(iterator);
                continue;
            } else if ("DCL".equalsIgnoreCase(token.value)) {
                boolean shortDeclarationTypeOn = true;
                int numberShortDeclarations = 0;
                while (iterator.hasNext()) {
                    token = iterator.next();
                    if ("/*".equals(token.value)) {
                        skipComment(iterator);
                        continue;
                    } else if ("VAR".equalsIgnoreCase(token.value)) {
                        AbstractToken valueToken = getParameterValue(iterator);
                        v.setName(valueToken);
                        shortDeclarationTypeOn = false;
                        continue;
                    } else if ("TYPE".equalsIgnoreCase(token.value)) {
                        AbstractToken valueToken = getParameterValue(iterator);
                        v.setTypeToken(valueToken);
                        shortDeclarationTypeOn = false;
                        continue;
                    } else if ("LEN".equalsIgnoreCase(token.value)) {
                        List<AbstractToken> valueTokens = getParameterValues(iterator);
                        if (valueTokens != null) {
                            // LEN(10 2) sets length 10 and decimals 2; a single value sets only
                            // the length, and three or more values also set only the length.
                            if (valueTokens.size() >= 1) {
                                v.setLengthToken(valueTokens.get(0));
                            }
                            if (valueTokens.size() == 2) {
                                v.setDecimalPositionToken(valueTokens.get(1));
                            }
                        }
                        shortDeclarationTypeOn = false;
                        continue;
                    } else if ("VALUE".equalsIgnoreCase(token.value)) {
                        skipParameter(iterator);
                        shortDeclarationTypeOn = false;
                        continue;
                    } else if ("STG".equalsIgnoreCase(token.value)) {
                        skipParameter(iterator);
                        shortDeclarationTypeOn = false;
                        continue;
                    } else if ("ADDRESS".equalsIgnoreCase(token.value)) {
                        skipParameter(iterator);
                        shortDeclarationTypeOn = false;
                        continue;
                    } else if ("DEFVAR".equalsIgnoreCase(token.value)) {
                        skipParameter(iterator);
                        shortDeclarationTypeOn = false;
                        continue;
                    } else if ("BASPTR".equalsIgnoreCase(token.value)) {
                        skipParameter(iterator);
                        shortDeclarationTypeOn = false;
                        continue;
                    } else if (shortDeclarationTypeOn) {
                        // Positional slots: 0 name, 1 type, 2 length; the counter grows with every
                        // positional token, so tokens after the third change nothing.
                        switch (numberShortDeclarations) {
                            case 0:
                                v.setName(token);
                                break;
                            case 1:
                                v.setTypeToken(token);
                                break;
                            case 2:
                                // A parenthesised length such as (7 2) gives length 7 and decimals
                                // 2 and consumes the closing parenthesis; with (7) the parenthesis
                                // is consumed right after the length. Running out of tokens throws
                                // NoSuchElementException, which process catches, and the variable
                                // is then not added.
                                if ("(".equals(token.value)) {
                                    token = iterator.next();
                                    if (token != null) {
                                        v.setLengthToken(token);
                                        token = iterator.next();
                                        if (token != null && !")".equals(token.value)) {
                                            v.setDecimalPositionToken(token);
                                            token = iterator.next();
                                        }
                                    }
                                } else {
                                    v.setLengthToken(token);
                                }
                                break;
                        }
                        numberShortDeclarations++;
                        continue;
                    }
                }
            }
        }
        // Declarations that yielded no name are dropped.
        if (v.getName() != null) {
            ast.addVariable(v);
        }
    }

    /**
     * Reads X from (X): the next token must be an open parenthesis, and the token after it is
     * returned, or null for a missing parenthesis or an empty (). The closing parenthesis is left
     * unread; each caller switches off positional reading, so the loop passes over it.
     */
    private AbstractToken getParameterValue(Iterator<AbstractToken> iterator) {
        AbstractToken token;
        token = iterator.next();
        if (token != null && token.value.equals("(")) {
            token = iterator.next();
            if (token != null) {
                if (token.value.equals(")")) {
                    return null;
                }
                return token;
            }
        }
        return null;
    }

    private List<AbstractToken> getParameterValues(Iterator<AbstractToken> iterator) {
        List<AbstractToken> tokens = new LinkedList<>();
        AbstractToken token;
        token = iterator.next();
        if (token != null && token.value.equals("(")) {
            token = iterator.next();
            while (token != null) {
                if ("/*".equals(token.value)) {
                    skipComment(iterator);
                    token = iterator.next();
                    continue;
                } else if (token.value.equals(")")) {
                    return tokens;
                }
                tokens.add(token);
                token = iterator.next();
            }
        }
        return null;
    }

    /**
     * Consumes tokens through the next ), including it; reaching the end of the statement first
     * throws NoSuchElementException.
     */
    private void skipParameter(Iterator<AbstractToken> iterator) {
        AbstractToken token = iterator.next();
        while (token != null) {
            if (")".equals(token.value)) {
                break;
            }
            token = iterator.next();
        }
    }

}
