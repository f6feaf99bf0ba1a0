/*
 * Lombok data bean holding user search filters. userAction, school, abteilung, klasse, schuljahr,
 * loginAb and loginBis start as null, the name fields start empty, and the flags start false.
 */
package at.letto.setupservice.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UserSearchModel
{
	private String userAction;
	private String school;
	private String abteilung;
	private String klasse;
	private String schuljahr;
	private String loginAb;
	private String loginBis;
	private String username = "";
	private String vorname  = "";
	private String nachname = "";
	private boolean mann = false;
	private boolean frau = false;
	private boolean student = false;
	private boolean teacher = false;
	private boolean admin = false;
	private boolean globalFlag = false;
	private boolean extern = false;
	private int beurteilungen = 1;
	private int sessions = 0;
	private int klassen = 1;
}
