/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.data;

/**
 * Tags by their DICOM keyword (PS3.6), for the tags the project names.
 */
public final class Tag {

    private Tag() {
    }

    /**
     * Only the tags this project names are defined here; the dcm4che Tag class has a constant for
     * every tag of the standard data dictionary.
     */
    public static final int FileMetaInformationGroupLength = 0x00020000;
    public static final int FileMetaInformationVersion = 0x00020001;
    public static final int MediaStorageSOPClassUID = 0x00020002;
    public static final int MediaStorageSOPInstanceUID = 0x00020003;
    public static final int TransferSyntaxUID = 0x00020010;
    public static final int ImplementationClassUID = 0x00020012;
    public static final int ImplementationVersionName = 0x00020013;
    public static final int SourceApplicationEntityTitle = 0x00020016;
    public static final int SpecificCharacterSet = 0x00080005;
    public static final int SOPClassUID = 0x00080016;
    public static final int SOPInstanceUID = 0x00080018;
    public static final int StudyDate = 0x00080020;
    public static final int StudyTime = 0x00080030;
    public static final int AccessionNumber = 0x00080050;
    public static final int Modality = 0x00080060;
    public static final int ReferringPhysicianName = 0x00080090;
    public static final int StudyDescription = 0x00081030;
    public static final int ProcedureCodeSequence = 0x00081032;
    public static final int ReferencedStudySequence = 0x00081110;
    public static final int ReferencedPatientSequence = 0x00081120;
    public static final int PatientName = 0x00100010;
    public static final int PatientID = 0x00100020;
    public static final int IssuerOfPatientID = 0x00100021;
    public static final int PatientBirthDate = 0x00100030;
    public static final int PatientSex = 0x00100040;
    public static final int PatientWeight = 0x00101030;
    public static final int MedicalAlerts = 0x00102000;
    public static final int Allergies = 0x00102110;
    public static final int PregnancyStatus = 0x001021C0;
    public static final int AdditionalPatientHistory = 0x001021B0;
    public static final int ProtocolName = 0x00181030;
    public static final int StudyInstanceUID = 0x0020000D;
    public static final int SeriesInstanceUID = 0x0020000E;
    public static final int StudyID = 0x00200010;
    public static final int AdmittingDiagnosesDescription = 0x00081080;
    public static final int AdmissionID = 0x00380010;
    public static final int PixelData = 0x7FE00010;
    public static final int Item = 0xFFFEE000;
    public static final int ItemDelimitationItem = 0xFFFEE00D;
    public static final int SequenceDelimitationItem = 0xFFFEE0DD;
}
