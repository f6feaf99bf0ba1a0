package at.letto.setupservice.configFiles;

/**
 * An external question service of the letto .env (key QUESTION_EXTERN, space-separated names).
 */
public class QuestionExternEnv {

    public String name = "";

    public QuestionExternEnv() {
    }

    public QuestionExternEnv(String name) {
        this.name = name;
    }
}
