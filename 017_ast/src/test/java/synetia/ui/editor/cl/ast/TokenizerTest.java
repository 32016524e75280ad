package synetia.ui.editor.cl.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Every CL token starts where its text starts: after words, in comments over several lines and in strings. */
class TokenizerTest {

    @Test
    void everyTokenStartsWhereItsTextStarts() throws Exception {
        String source = "             CALL       PGM(X) /* a +\n b\n c */ //A 'hi'";
        for (AbstractToken token : new Tokenizer().tokenize(source)) {
            assertEquals(token.value, source.substring(token.offset, token.offset + token.value.length()),
                    "token at " + token.offset);
        }
    }

    /** A slash that starts a word is a token of its own, as one that follows a word is. */
    @Test
    void loneSlashIsAToken() throws Exception {
        assertEquals(List.of("DCLF", "MYLIB", "/", "MYFILE"),
                new Tokenizer().tokenize("DCLF MYLIB /MYFILE").stream().map(t -> t.value).toList());
    }
}
