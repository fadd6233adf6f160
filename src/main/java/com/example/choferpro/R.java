package com.example.choferpro;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;

        public static int ic_launcher_background = 2131034223;

        public static int nav_item_color = 2131034875;

        public static int purple_200 = 2131034886;

        public static int purple_500 = 2131034887;

        public static int purple_700 = 2131034888;

        public static int teal_200 = 2131034901;

        public static int teal_700 = 2131034902;

        public static int white = 2131034905;

    }

    public static final class drawable {
        private drawable() {}

        public static int boton_detener = 2131165306;

        public static int boton_iniciar = 2131165307;

        public static int burbuja_divisor = 2131165316;

        public static int burbuja_redondeada = 2131165317;

        public static int campo_parametro = 2131165318;

        public static int estado_sistema = 2131165343;

        public static int fondo_base = 2131165344;

        public static int ic_launcher_background = 2131165357;

        public static int ic_launcher_foreground = 2131165358;

        public static int ic_nav_account = 2131165366;

        public static int ic_nav_help = 2131165367;

        public static int ic_nav_operation = 2131165368;

        public static int ic_nav_referrals = 2131165369;

        public static int panel_parametros = 2131165446;

        public static int panel_promotion_active = 2131165447;

        public static int panel_status = 2131165448;

        public static int selector_didi = 2131165449;

        public static int selector_mode = 2131165450;

        public static int selector_uber = 2131165451;

    }

    public static final class id {
        private id() {}

        public static int accountContent = 2131230768;

        public static int bottomNavigation = 2131230817;

        public static int btnCerrarSesion = 2131230827;

        public static int btnCompartirDiagnostico = 2131230828;

        public static int btnCuentaCerrarSesion = 2131230829;

        public static int btnCuentaEliminarCuenta = 2131230830;

        public static int btnEntitlementCerrarSesion = 2131230831;

        public static int btnEntitlementReintentar = 2131230832;

        public static int btnGongBubbleAction = 2131230833;

        public static int btnGongBubbleUndo = 2131230834;

        public static int btnGongTrip = 2131230835;

        public static int btnIdentityCerrarSesion = 2131230836;

        public static int btnIdentityContinuar = 2131230837;

        public static int btnIdentityCrear = 2131230838;

        public static int btnIdentityIngresar = 2131230839;

        public static int btnIdentityRecuperar = 2131230840;

        public static int btnIdentityResendCode = 2131230841;

        public static int btnIdentityVerifyEmail = 2131230842;

        public static int btnIdentityVolver = 2131230843;

        public static int btnPromotionHistoryAll = 2131230844;

        public static int btnPromotionStart = 2131230845;

        public static int btnReferralShare = 2131230846;

        public static int btnSeleccionarBarrios = 2131230847;

        public static int btnSistema = 2131230848;

        public static int btnWizardContinuar = 2131230849;

        public static int btnWizardPrincipal = 2131230850;

        public static int btnWizardSecundario = 2131230851;

        public static int bubbleRoot = 2131230852;

        public static int cbBurbujaMostrarTurbo = 2131230858;

        public static int cbWizardPrivacidad = 2131230859;

        public static int contenedorValoresHora = 2131230882;

        public static int contenedorValoresKm = 2131230883;

        public static int etHoraDeseada = 2131230939;

        public static int etHoraMinima = 2131230940;

        public static int etIdentityConfirmacion = 2131230941;

        public static int etIdentityEmail = 2131230942;

        public static int etIdentityPassword = 2131230943;

        public static int etIdentityVerificationCode = 2131230944;

        public static int etMinutosTurbo = 2131230945;

        public static int etMinutosTurboHora = 2131230946;

        public static int etPromotionMinutes = 2131230947;

        public static int etPromotionTrips = 2131230948;

        public static int etTarifaDeseada = 2131230949;

        public static int etTarifaMinima = 2131230950;

        public static int gongBubbleRoot = 2131230974;

        public static int helpContent = 2131230981;

        public static int helpSectionAccountContent = 2131230982;

        public static int helpSectionAccountHeader = 2131230983;

        public static int helpSectionDiagnosticsContent = 2131230984;

        public static int helpSectionDiagnosticsHeader = 2131230985;

        public static int helpSectionHistoryContent = 2131230986;

        public static int helpSectionHistoryHeader = 2131230987;

        public static int helpSectionLimitsContent = 2131230988;

        public static int helpSectionLimitsHeader = 2131230989;

        public static int helpSectionOfferContent = 2131230990;

        public static int helpSectionOfferHeader = 2131230991;

        public static int helpSectionOperationContent = 2131230992;

        public static int helpSectionOperationHeader = 2131230993;

        public static int helpSectionPrivacyContent = 2131230994;

        public static int helpSectionPrivacyHeader = 2131230995;

        public static int helpSectionPromotionContent = 2131230996;

        public static int helpSectionPromotionHeader = 2131230997;

        public static int helpSectionWizardContent = 2131230998;

        public static int helpSectionWizardHeader = 2131230999;

        public static int helpSectionZonesContent = 2131231000;

        public static int helpSectionZonesHeader = 2131231001;

        public static int indicadorPorHora = 2131231018;

        public static int indicadorPorKm = 2131231019;

        public static int metricHourRow = 2131231065;

        public static int metricKmRow = 2131231066;

        public static int metricsRow = 2131231067;

        public static int nav_account = 2131231101;

        public static int nav_help = 2131231102;

        public static int nav_operation = 2131231103;

        public static int nav_promotions = 2131231104;

        public static int operationContent = 2131231140;

        public static int overlayFiducial = 2131231143;

        public static int overlayFiducialGreen = 2131231144;

        public static int overlayFiducialMagenta = 2131231145;

        public static int panelConfiguracionBarriosConfianza = 2131231148;

        public static int panelConfiguracionBurbuja = 2131231149;

        public static int panelRendimientoCaptura = 2131231150;

        public static int promotionHistoryContainer = 2131231167;

        public static int promotionsContent = 2131231168;

        public static int rbBurbujaCentro = 2131231171;

        public static int rbBurbujaCompacta = 2131231172;

        public static int rbBurbujaCompleta = 2131231173;

        public static int rbBurbujaDerecha = 2131231174;

        public static int rbBurbujaIzquierda = 2131231175;

        public static int rbBurbujaMinima = 2131231176;

        public static int rbModoHora = 2131231177;

        public static int rbModoKm = 2131231178;

        public static int rbPlataformaDidi = 2131231179;

        public static int rbPlataformaUber = 2131231180;

        public static int rbPromotionGong = 2131231181;

        public static int rbPromotionReal = 2131231182;

        public static int rbRendimientoModesto = 2131231183;

        public static int rbRendimientoNormal = 2131231184;

        public static int rgDensidadBurbuja = 2131231188;

        public static int rgModoCalculo = 2131231189;

        public static int rgPlataforma = 2131231190;

        public static int rgPosicionBurbuja = 2131231191;

        public static int rgPromotionMode = 2131231192;

        public static int rgRendimientoCaptura = 2131231193;

        public static int separadorPtpDos = 2131231223;

        public static int separadorPtpUno = 2131231224;

        public static int shellContent = 2131231227;

        public static int txtAyudaModoCalculo = 2131231310;

        public static int txtBarriosConfianzaResumen = 2131231311;

        public static int txtCuentaDispositivo = 2131231312;

        public static int txtCuentaEmail = 2131231313;

        public static int txtCuentaLicencia = 2131231314;

        public static int txtCuentaSuscripcion = 2131231315;

        public static int txtCuentaVigencia = 2131231316;

        public static int txtEntitlementEstado = 2131231317;

        public static int txtEntitlementTitulo = 2131231318;

        public static int txtEstadoDetalle = 2131231319;

        public static int txtEstadoPunto = 2131231320;

        public static int txtEstadoSistema = 2131231321;

        public static int txtEtiquetaMetricas = 2131231322;

        public static int txtGongBubbleBudget = 2131231323;

        public static int txtGongBubbleProgress = 2131231324;

        public static int txtGongBubbleState = 2131231325;

        public static int txtGongBubbleTitle = 2131231326;

        public static int txtIdentityEstado = 2131231327;

        public static int txtMetricasDidi = 2131231328;

        public static int txtPorHora = 2131231329;

        public static int txtPorKm = 2131231330;

        public static int txtPromotionModeHelp = 2131231331;

        public static int txtPromotionParameterSummary = 2131231332;

        public static int txtPromotionStatus = 2131231333;

        public static int txtReferralActive = 2131231334;

        public static int txtReferralAvailable = 2131231335;

        public static int txtReferralCode = 2131231336;

        public static int txtReferralCount = 2131231337;

        public static int txtReferralHeld = 2131231338;

        public static int txtReferralHistorical = 2131231339;

        public static int txtReferralProfileState = 2131231340;

        public static int txtReferralStatus = 2131231341;

        public static int txtRenglon1 = 2131231342;

        public static int txtRenglon2 = 2131231343;

        public static int txtRenglon4 = 2131231344;

        public static int txtTituloReferencia = 2131231345;

        public static int txtWizardDescripcion = 2131231346;

        public static int txtWizardEstado = 2131231347;

        public static int txtWizardPaso = 2131231348;

        public static int txtWizardTitulo = 2131231349;

        public static int txtZonaDestino = 2131231350;

    }

    public static final class layout {
        private layout() {}

        public static int activity_account_placeholder = 2131427356;

        public static int activity_entitlement = 2131427357;

        public static int activity_help = 2131427358;

        public static int activity_identity = 2131427359;

        public static int activity_main = 2131427360;

        public static int activity_permissions_wizard = 2131427361;

        public static int activity_promotions = 2131427362;

        public static int activity_referrals = 2131427363;

        public static int activity_shell = 2131427364;

        public static int layout_burbuja = 2131427385;

        public static int layout_gong_bubble = 2131427386;

    }

    public static final class menu {
        private menu() {}

        public static int menu_main_navigation = 2131558400;

    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_foreground = 2131623937;

        public static int ic_launcher_round = 2131623938;

    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820574;

        public static int gcm_defaultSenderId = 2131820620;

        public static int google_api_key = 2131820621;

        public static int google_app_id = 2131820622;

        public static int google_crash_reporting_api_key = 2131820623;

        public static int google_storage_bucket = 2131820624;

        public static int project_id = 2131820733;

    }

    public static final class style {
        private style() {}

        public static int Theme_ChoferPro = 2131886625;

    }

    public static final class xml {
        private xml() {}

        public static int accessibility_service_config = 2132017152;

        public static int backup_rules = 2132017153;

        public static int choferpro_diagnostico_paths = 2132017154;

        public static int data_extraction_rules = 2132017155;

    }
}
