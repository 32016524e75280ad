package synetia.common.model;

/**
 * Kinds of source lines in RPG and DDS members.
 */
public enum LineType {
	Empty,
	Comment,
	Header,
	File,
	Declaration,
	Input,
	Calculation,
	Output,
	Procedure,
	FreeForm,
	FreeFormStart,
	FreeFormEnd,
	CompilerDirective,
	Copy,
	Include,
	IledocsStart,
	IledocsEnd,
	FileLevel,
	Record,
	RecordEntry
}
